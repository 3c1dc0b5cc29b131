/*
 * Defines the closed set of error outcomes for an invitation request, serialized through
 * kotlinx.serialization polymorphism with each case's SerialName as its type discriminator.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface InviteUserToOrganizationError {
    /**
     * Cases carry no fields; renaming a SerialName breaks decoding of values already encoded with
     * the old name.
     */
    @Serializable
    @SerialName("OrganizationNotFound")
    data object OrganizationNotFound : InviteUserToOrganizationError

    @Serializable
    @SerialName("AlreadyMember")
    data object AlreadyMember : InviteUserToOrganizationError

    @Serializable
    @SerialName("AlreadyInvited")
    data object AlreadyInvited : InviteUserToOrganizationError

    @Serializable
    @SerialName("EmailNotSpecified")
    data object EmailNotSpecified : InviteUserToOrganizationError

    @Serializable
    @SerialName("FailedToSendEmail")
    data object FailedToSendEmail : InviteUserToOrganizationError
}
