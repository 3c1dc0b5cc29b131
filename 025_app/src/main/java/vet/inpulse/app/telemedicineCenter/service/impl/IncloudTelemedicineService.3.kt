package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import org.koin.core.component.KoinComponent
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.shared.log.LoggerInterface

/**
 * Each call forwards to IncloudApi and returns its result unchanged. Report lists are refreshed
 * only after a change the server confirms.
 */
class IncloudTelemedicineService(
    private val api: IncloudApi,
    private val scope: CoroutineScope,
    private val logger: LoggerInterface,
) : TelemedicineService, KoinComponent {


    override suspend fun cancelRemoteReportRequest(
        id: Uuid,
        centerId: Uuid,
        reason: TelemedicineReportRequestCancelReason,
        comment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError> {
        logger.d { "Cancelling open report request with id: $id" }
        return api.cancelReportRequestFromTelemedicineCenter(
            telemedicineId = centerId,
            requestId = id,
            reason = reason,
            comment = comment
        ).also { httpResult ->
            httpResult.onSuccess { _ ->
                // Refresh in the service scope so the caller does not wait for it
                scope.launch {
                    // The pending refresh is started as a child coroutine so it runs alongside the
                    // finished-reports refresh instead of after it.
                    launch { refreshPendingReportsRequests() }
                    refreshFinishedRemoteReportsKeepingScope()
                }
            }
        }
    }

    override suspend fun lockRemoteReport(
        id: Uuid,
        centerId: Uuid,
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError> {
        logger.d { "Locking open report request with id: $id" }
        // Unlike cancelling, the refresh here runs inline, so the caller waits for it before
        // getting the result.
        return api.lockReportRequest(
            telemedicineId = centerId,
            requestId = id,
        ).also { httpResult ->
            httpResult.onSuccess { _ ->
                refreshPendingReportsRequests()
            }
            httpResult.onEndpointError {
                // The request ends up locked either way, so the pending list is reloaded as on
                // success. Other errors do not refresh it.
                if (it == IncloudLockRemoteReportRequestError.AlreadyLocked) {
                    refreshPendingReportsRequests()
                }
            }
        }
    }

    override suspend fun unlockRemoteReport(
        id: Uuid,
        centerId: Uuid,
        reason: String
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError> {
        logger.d { "Unlocking open report request with id: $id" }
        return api.unlockReportRequest(
            telemedicineId = centerId,
            requestId = id,
            reason = reason,
        ).also { httpResult ->
            httpResult.onSuccess { _ ->
                refreshPendingReportsRequests()
            }
            httpResult.onEndpointError {
                // Same as for locking: already unlocked still reloads the pending list.
                if (it == IncloudUnlockRemoteReportRequestError.AlreadyUnlocked) {
                    refreshPendingReportsRequests()
                }
            }
        }
    }

}
