/*
 * Error type for removing an invite, with one case; being sealed and serializable, it is encoded
 * under the tag "InviteNotFound".
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RemoveInviteToOrganizationError {
    @Serializable
    @SerialName("InviteNotFound")
    data object InviteNotFound : RemoveInviteToOrganizationError
}
