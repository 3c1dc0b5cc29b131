/*
 * Lists the errors an unlock request for a remote report can return, as a sealed serializable
 * type.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IncloudUnlockRemoteReportRequestError {

    /**
     * Each SerialName is the encoded type discriminator, so renaming one changes the wire format.
     */
    @Serializable
    @SerialName("AlreadyUnlocked")
    data object AlreadyUnlocked : IncloudUnlockRemoteReportRequestError

    @Serializable
    @SerialName("LockedForOtherUser")
    data object LockedForOtherUser : IncloudUnlockRemoteReportRequestError
}
