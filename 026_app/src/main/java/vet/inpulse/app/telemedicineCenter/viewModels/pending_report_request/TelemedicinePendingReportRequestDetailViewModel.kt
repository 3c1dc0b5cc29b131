/*
 * Screen model behind the detail view of one pending remote report request. It locks, unlocks or
 * cancels that request through telemedService, using the request currently held in
 * reportRequestDTO. Each action reads that request, launches on screenModelScope, raises a
 * progress flag and calls the service. On success it clears the flag; on error it first emits a
 * notification and then clears the flag. Lock and unlock share one flag, while cancel has its own;
 * isUrgent is derived from the same request flow.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import cafe.adriel.voyager.core.model.screenModelScope

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportViewModel
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

class TelemedicinePendingReportRequestDetailViewModel(requestedReportId: Uuid) :
    BaseTelemedicineRemoteReportViewModel(requestedReportId) {

    /**
     * Fixed character minimums exposed as plain public values for the screen to read; they are not
     * flows, so they never change.
     */
    val cancelCommentMinimumLength = 10
    val unlockReasonMinimumLength = 10

    /**
     * One flag is shared by lock and unlock, so the screen sees a single in-progress state for
     * both; it is mutable privately and exposed read-only below.
     */
    private val _isLockOrUnlockInProgress = MutableStateFlow(false)
    val isLockOrUnlockInProgress = _isLockOrUnlockInProgress.asStateFlow()

    /**
     * Kept apart from the lock flag, so cancel progress is shown on its own.
     */
    private val _isCancelInProgress = MutableStateFlow(false)
    val isCancelInProgress = _isCancelInProgress.asStateFlow()

    /**
     * A request not loaded yet counts as not urgent. Eager sharing keeps the value current even
     * with no collector.
     */
    val isUrgent = reportRequestDTO.map { it?.urgent == true }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    // Network errors map to a connection notification; everything else uses the given fallback.
    private fun <E> connectionAwareNotification(
        error: ApiError<E>,
        fallback: (ApiError<E>) -> BaseTelemedicineRemoteReportNotification,
    ): BaseTelemedicineRemoteReportNotification =
        if (error is ApiError.NetworkError) {
            BaseTelemedicineRemoteReportNotification.ConnectionUnstable
        } else {
            fallback(error)
        }

    fun lockRemoteReport() {
        // requireNotNull throws IllegalArgumentException before anything launches if no request is
        // loaded. The id and center id come from this snapshot, so a later change to the flow does
        // not alter which request is locked.
        requireNotNull(reportRequestDTO.value).also { reportRequestDTO ->
            screenModelScope.launch {
                // The flag is set inside the coroutine, so it rises once the launch runs rather
                // than at the call.
                _isLockOrUnlockInProgress.update { true }
                telemedService.lockRemoteReport(
                    id = reportRequestDTO.id,
                    centerId = reportRequestDTO.telemedicineCenterId,
                ).let { result ->
                    result.success?.let {
                        _isLockOrUnlockInProgress.update { false }
                    }
                    // The notification is emitted before the flag clears. For example, a
                    // NetworkError yields ConnectionUnstable, and any other error yields
                    // FailedToLockReportRequest carrying that error.
                    result.error?.let { error ->
                        emitNotification(
                            notification = connectionAwareNotification(error) {
                                BaseTelemedicineRemoteReportNotification.FailedToLockReportRequest(it)
                            }
                        )
                        _isLockOrUnlockInProgress.update { false }
                    }
                }
            }
        }
    }

    fun unlockRemoteReport(reason: String) {
        // Follows the same steps as lockRemoteReport, and the reason is passed to the service
        // unchanged.
        requireNotNull(reportRequestDTO.value).also { reportRequestDTO ->
            screenModelScope.launch {
                _isLockOrUnlockInProgress.update { true }
                telemedService.unlockRemoteReport(
                    id = reportRequestDTO.id,
                    centerId = reportRequestDTO.telemedicineCenterId,
                    reason = reason
                ).let { result ->
                    result.success?.let {
                        _isLockOrUnlockInProgress.update { false }
                    }
                    // A network error becomes ConnectionUnstable; any other error is wrapped in
                    // FailedToUnlockReportRequest.
                    result.error?.let { error ->
                        emitNotification(
                            notification = connectionAwareNotification(error) {
                                BaseTelemedicineRemoteReportNotification.FailedToUnlockReportRequest(it)
                            }
                        )
                        _isLockOrUnlockInProgress.update { false }
                    }
                }
            }
        }
    }

    fun cancelRemoteReport(
        reason: TelemedicineReportRequestCancelReason,
        comment: String,
    ) {
        requireNotNull(reportRequestDTO.value).also { reportRequest ->
            screenModelScope.launch {
                // Only the cancel flag is touched, so a cancel and a lock or unlock can show
                // progress at the same time.
                _isCancelInProgress.update { true }
                telemedService.cancelRemoteReportRequest(
                    id = reportRequest.id,
                    centerId = reportRequest.telemedicineCenterId,
                    reason = reason,
                    comment = comment,
                ).let { result ->
                    result.success?.let {
                        _isCancelInProgress.update { false }
                    }
                    // A failed cancel yields FailedToCancelReportRequest unless the error is a
                    // NetworkError, which yields ConnectionUnstable.
                    result.error?.let { error ->
                        emitNotification(
                            notification = connectionAwareNotification(error) {
                                BaseTelemedicineRemoteReportNotification.FailedToCancelReportRequest(it)
                            }
                        )
                        _isCancelInProgress.update { false }
                    }
                }
            }
        }
    }
}
