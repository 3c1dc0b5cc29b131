/*
 * Defines the closed set of failure cases a create request can report, each as a serializable
 * singleton.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
object CreateAsaasResponse {
    /**
     * Sealed, so kotlinx.serialization encodes each case polymorphically, using its SerialName as
     * the type discriminator when decoding.
     */
    @Serializable
    sealed interface Error {
        @Serializable
        @SerialName("InvalidDocument")
        data object InvalidDocument : Error

        @Serializable
        @SerialName("MultipleCustomersFound")
        data object MultipleCustomersFound : Error

        @Serializable
        @SerialName("ForbiddenOrganization")
        data object ForbiddenOrganization : Error

        @Serializable
        @SerialName("OrganizationNotFound")
        data object OrganizationNotFound : Error
    }
}
