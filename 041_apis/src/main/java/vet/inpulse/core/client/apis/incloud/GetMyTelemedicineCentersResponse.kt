/*
 * Groups a kotlinx-serializable Success payload holding a list of IncloudTelemedicineCenterDTO
 * entries under telemedicineCenters.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetMyTelemedicineCentersResponse {
    @Serializable
    data class Success(
        val telemedicineCenters: List<IncloudTelemedicineCenterDTO>
    )
}
