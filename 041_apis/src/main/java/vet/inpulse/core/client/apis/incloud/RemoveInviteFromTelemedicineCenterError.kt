/*
 * Serializable sealed error type for removing an invite; its one case is tagged InviteNotFound
 * when encoded.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoveInviteFromTelemedicineCenterError {
    @Serializable
    @SerialName(value = "InviteNotFound")
    data object InviteNotFound : RemoveInviteFromTelemedicineCenterError
}
