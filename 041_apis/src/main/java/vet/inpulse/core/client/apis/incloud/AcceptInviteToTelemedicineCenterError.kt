/*
 * Serializable sealed set of reasons why accepting a telemedicine center invite can fail; each
 * case is a singleton whose SerialName is its type tag in polymorphic serialization.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AcceptInviteToTelemedicineCenterError {
    @Serializable
    @SerialName("InviteNotFound")
    data object InviteNotFound : AcceptInviteToTelemedicineCenterError

    @Serializable
    @SerialName("AlreadyMember")
    data object AlreadyMember : AcceptInviteToTelemedicineCenterError
}
