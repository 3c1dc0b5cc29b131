/*
 * Models the failure cases of unlinking a telemedicine center from an organization as a sealed
 * hierarchy that callers can match exhaustively.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object UnLinkTelemedicineCenterFromOrganizationResult {
    @Serializable
    sealed interface Error {
        /**
         * SerialName fixes each case's polymorphic type discriminator, so renaming the Kotlin
         * object leaves the serialized form unchanged.
         */
        @Serializable
        @SerialName("DeviceLinkedToTelemedicineCentral")
        data object DeviceLinkedToTelemedicineCentral : Error

        @Serializable
        @SerialName("LastOrganizationComodato")
        data object LastOrganizationComodato : Error
    }
}
