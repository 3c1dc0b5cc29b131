/*
 * Defines the serializable result shapes for a customer check: a success that wraps an optional
 * customer, and a sealed error type with one case.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
object CheckCustomerInAsaasResponse {
    @Serializable
    data class Success(val request: AsaasCustomerDTO? = null)

    @Serializable
    sealed interface Error {
        /**
         * This name is the type discriminator written when the error is serialized
         * polymorphically.
         */
        @SerialName("MultipleCustomersFound")
        @Serializable
        data object MultipleCustomersFound : Error
    }
}
