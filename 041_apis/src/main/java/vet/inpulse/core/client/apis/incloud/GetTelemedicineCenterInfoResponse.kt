/*
 * Groups a serializable Success class holding one telemedicine center info DTO.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetTelemedicineCenterInfoResponse {
    @Serializable
    data class Success(val telemedicineCenter: IncloudTelemedicineCenterInfoDTO)
}
