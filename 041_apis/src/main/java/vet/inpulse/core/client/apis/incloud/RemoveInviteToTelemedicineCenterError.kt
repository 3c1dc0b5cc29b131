/*
 * Serializable sealed error type whose only case, InviteNotFound, is a singleton with no payload,
 * tagged by SerialName.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoveInviteToTelemedicineCenterError {
    @Serializable
    @SerialName("InviteNotFound")
    data object InviteNotFound : RemoveInviteToTelemedicineCenterError
}
