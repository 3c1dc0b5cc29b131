package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

/**
 * Request body creating an organization for the device with serialNumber.
 */
@Serializable
data class CreateOrganizationDTO(
    val name: String,
    val serialNumber: String,
)
