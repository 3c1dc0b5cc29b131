/*
 * Groups a serializable Success payload that carries the list of pending telemedicine-center
 * invite DTOs.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetTelemedicineCenterPendingInvitesResponse {
    @Serializable
    data class Success(val invites: List<IncloudInvitesTelemedicineCenterUserDTO>)
}
