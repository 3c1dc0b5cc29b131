package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

/**
 * Billing customer data sent when an organization's Asaas account is created; document is the
 * CPF or CNPJ.
 */
@Serializable
data class CreateCustomerAsaasDTO(
    val name: String,
    val document: String,
    val email: String? = null,
    val mobilePhone: String? = null,
    val addressNumber: String? = null,
    val postalCode: String? = null,
)
