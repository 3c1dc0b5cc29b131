/*
 * Stateless serializable namespace object whose nested sealed Error hierarchy lists the named
 * failure cases for this response.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
object OrganizationCreateAsaasAndLinkWithTelemedicineCentralInpulseResponse {

    /**
     * Each case's SerialName string becomes its polymorphic type discriminator, so renaming one
     * changes the encoded form.
     */
    @Serializable
    sealed interface Error {

        @Serializable
        @SerialName("MultipleCustomersFound")
        data object MultipleCustomersFound : Error

        @Serializable
        @SerialName("InvalidDocument")
        data object InvalidDocument : Error

        @Serializable
        @SerialName("AlreadyLinked")
        data object AlreadyLinked : Error
    }
}
