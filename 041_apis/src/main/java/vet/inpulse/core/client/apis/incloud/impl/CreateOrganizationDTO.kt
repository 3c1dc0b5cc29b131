package vet.inpulse.core.client.apis.incloud.impl

import kotlinx.serialization.Serializable

/**
 * Request body creating an organization for the device with serialNumber.
 */
@Serializable
internal data class CreateOrganizationDTO(
    val name: String,
    val serialNumber: String,
)
