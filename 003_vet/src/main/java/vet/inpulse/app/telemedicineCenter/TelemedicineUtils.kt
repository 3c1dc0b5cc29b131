/*
 * Two predicates tell whether a failed lock or unlock of a remote report request failed only
 * because it was already in that state.
 */
package vet.inpulse.app.telemedicineCenter

import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError

fun ApiError<out IncloudLockRemoteReportRequestError>.isAlreadyLocked(): Boolean {
    // Any ApiError that is not an EndpointError gives false, whatever it wraps.
    return this is ApiError.EndpointError &&
            this.cause is IncloudLockRemoteReportRequestError.AlreadyLocked
}

fun ApiError<out IncloudUnlockRemoteReportRequestError>.isAlreadyUnlocked(): Boolean {
    return this is ApiError.EndpointError &&
            this.cause is IncloudUnlockRemoteReportRequestError.AlreadyUnlocked
}
