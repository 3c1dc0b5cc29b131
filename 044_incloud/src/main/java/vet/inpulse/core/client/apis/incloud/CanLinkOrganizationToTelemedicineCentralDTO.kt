/*
 * Serializable pair of an organization id and whether linking is allowed.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class CanLinkOrganizationToTelemedicineCentralDTO(
    val organizationId: String,
    val canLink: Boolean
)
