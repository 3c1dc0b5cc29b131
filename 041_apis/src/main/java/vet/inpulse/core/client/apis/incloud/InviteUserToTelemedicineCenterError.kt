/*
 * Serializable sealed error type with one invitation-failure case.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface InviteUserToTelemedicineCenterError {
    @Serializable
    @SerialName("AlreadyInvited")
    data object AlreadyInvited : InviteUserToTelemedicineCenterError
}
