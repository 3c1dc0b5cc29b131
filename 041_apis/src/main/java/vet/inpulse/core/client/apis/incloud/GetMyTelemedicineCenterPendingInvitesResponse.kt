/*
 * Groups a kotlinx-serializable Success payload holding a list of
 * IncloudInvitesTelemedicineCenterUserDTO entries under invites.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetMyTelemedicineCenterPendingInvitesResponse {
    @Serializable
    data class Success(
        val invites: List<IncloudInvitesTelemedicineCenterUserDTO>
    )
}
