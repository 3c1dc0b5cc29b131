/*
 * Serializable closed set of error outcomes for a remote report lock request.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IncloudLockRemoteReportRequestError {
    @Serializable
    @SerialName("AlreadyLocked")
    data object AlreadyLocked : IncloudLockRemoteReportRequestError

    @Serializable
    @SerialName("LockedForOtherUser")
    data object LockedForOtherUser : IncloudLockRemoteReportRequestError
}
