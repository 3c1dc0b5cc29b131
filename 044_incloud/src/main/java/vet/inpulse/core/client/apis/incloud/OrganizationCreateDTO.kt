/*
 * Serializable data record holding an organization's id, name and serial number.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationCreateDTO(
    val organizationId: String,
    val name: String,
    val serialNumber: String
)
