package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

/**
 * A billing customer found in Asaas; every field but id and name may be missing.
 */
@Serializable
data class AsaasCustomerDTO(
    val id: String,
    val name: String,
    val email: String? = null,
    val externalReference: String? = null,
    val document: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val addressNumber: String? = null,
    val complement: String? = null,
    val postalCode: String? = null,
)
