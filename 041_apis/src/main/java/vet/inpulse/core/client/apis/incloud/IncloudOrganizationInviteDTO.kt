package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

/**
 * A pending invite to join an organization, sent to email.
 */
@Serializable
data class IncloudOrganizationInviteDTO(
    val email: String,
    val created: Long? = null,
)
