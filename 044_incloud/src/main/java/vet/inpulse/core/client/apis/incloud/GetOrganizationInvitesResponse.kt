/*
 * Defines a serializable success payload carrying an invites list of IncloudOrganizationInviteDTO,
 * which may be empty.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetOrganizationInvitesResponse {
    @Serializable
    data class Success(
        val invites: List<IncloudOrganizationInviteDTO>,
    )
}
