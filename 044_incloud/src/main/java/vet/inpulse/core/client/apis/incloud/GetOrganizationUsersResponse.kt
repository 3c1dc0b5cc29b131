/*
 * Serializable holder whose Success case carries a list of organization user DTOs.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
object GetOrganizationUsersResponse {
    @Serializable
    data class Success(val users: List<IncloudOrganizationUserDTO>)
}
