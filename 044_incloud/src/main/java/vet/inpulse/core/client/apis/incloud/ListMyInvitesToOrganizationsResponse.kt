/*
 * Wraps the serializable success payload, which holds a list of organization invite items.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object ListMyInvitesToOrganizationsResponse {
    @Serializable
    data class Success(val invites: List<UserOrganizationInviteItemDTO>)
}
