/*
 * Serializable payload carrying only an email address, the single field it encodes.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class InviteUserToOrganizationDTO(
    val email: String
)
