/*
 * Holds the serializable outcomes of linking with another telemedicine central: a success that
 * carries the link DTO, or one of two error objects.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object LinkWithOtherTelemedicineCentralResult {
    @Serializable
    data class Success(val request: LinkWithOtherTelemedicineCentralDTO)

    /**
     * As a sealed serializable interface, each error is encoded polymorphically, with its
     * SerialName used as the type discriminator.
     */
    @Serializable
    sealed interface Error {

        @Serializable
        @SerialName("InvalidReferenceCode")
        data object InvalidReferenceCode : Error

        @Serializable
        @SerialName("AlreadyLinked")
        data object AlreadyLinked : Error
    }
}
