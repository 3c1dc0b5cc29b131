/*
 * Serializable holder for an organization image URL, which may be null.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationImageUrlDTO (
    val imageUrl: String?,
)
