/*
 * Groups the serializable outcomes of linking a telemedicine center: a success with optional
 * organization and group ids, or one of a sealed set of error objects.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
object LinkTelemedicineCenterResult {

    /**
     * Both ids default to null, so a payload that omits either one still decodes.
     */
    @Serializable
    data class Success(
        val organizationId: Uuid? = null,
        val groupId: Uuid? = null,
    )

    /**
     * Each SerialName sets the polymorphic type name, so renaming a Kotlin object leaves the wire
     * format unchanged.
     */
    @Serializable
    sealed interface Error {

        @Serializable
        @SerialName("InvalidReferenceCode")
        data object InvalidReferenceCode : Error

        @Serializable
        @SerialName("AlreadyLinked")
        data object AlreadyLinked : Error

        @Serializable
        @SerialName("MissingPaymentAccount")
        data object MissingPaymentAccount : Error

        @Serializable
        @SerialName("NoPremiumPrivileges")
        data object NoPremiumPrivileges : Error
    }
}
