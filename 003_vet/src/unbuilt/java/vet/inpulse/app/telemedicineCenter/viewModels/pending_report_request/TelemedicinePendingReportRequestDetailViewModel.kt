/*
 * drives the detail screen of a pending telemedicine report request. it reads the loaded request
 * from the base view model's incloudTelemedReportRequestDTO flow and sends lock, unlock and cancel
 * calls through telemedService. each action launches in screenModelScope and sets a progress flag
 * to true around the call; lock and unlock share one flag, while cancel has its own. failures are
 * reported through emitNotification, with one notification type per action, rather than thrown to
 * the caller.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import cafe.adriel.voyager.core.model.screenModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlin.uuid.Uuid

import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportViewModel
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

class TelemedicinePendingReportRequestDetailViewModel(
    incloudTelemedReportRequestDTOId: Uuid,
) : BaseTelemedicineRemoteReportViewModel(incloudTelemedReportRequestDTOId) {

    val cancelCommentMinimumLength = 10
    val unlockReasonMinimumLength = 10

    /**
     * shared by lock and unlock, so the screen sees one busy state for either action; set true
     * when the coroutine starts and back to false once the result carries a success or an error.
     */
    private val _isLockOrUnlockInProgress = MutableStateFlow(value = false)
    val isLockOrUnlockInProgress = _isLockOrUnlockInProgress.asStateFlow()

    private val _isCancelInProgress = MutableStateFlow(value = false)
    val isCancelInProgress = _isCancelInProgress.asStateFlow()

    /**
     * whether the report request is urgent; false while it is not loaded
     */
    val isUrgent = incloudTelemedReportRequestDTO
        .map { it?.urgent ?: false }
        .stateIn(screenModelScope, SharingStarted.Eagerly, initialValue = false)

    /**
     * lock report request
     */
    fun lockRemoteReport() {
        // read synchronously before launching: if the request has not loaded yet (value is null),
        // requireNotNull throws IllegalArgumentException on the caller's thread, so no call is
        // made and the flag is never set.
        val requestPayloadModel = requireNotNull(incloudTelemedReportRequestDTO.value)

        screenModelScope.launch {
            _isLockOrUnlockInProgress.update { true }

            // both the success branch and the error branch reset the flag; on error the
            // FailedToLockReportRequest notification is emitted first, so the screen receives the
            // failure before the busy state clears.
            telemedService.lockRemoteReport(
                requestPayloadModel.id,
                requestPayloadModel.telemedicineCenterId
            ).also { it.success?.let { _isLockOrUnlockInProgress.update { false } } }
                .also {
                    it.error?.let { e ->
                        emitNotification(BaseTelemedicineRemoteReportNotification.FailedToLockReportRequest(e))
                        _isLockOrUnlockInProgress.update { false }
                    }
                }
        }

    }

    /**
     * unlock report request
     */
    fun unlockRemoteReport(
        reason: String,
    ) {
        // same precondition as lockRemoteReport; the reason string is passed to the service as
        // given.
        val requestPayloadModel = requireNotNull(incloudTelemedReportRequestDTO.value)

        screenModelScope.launch {
            _isLockOrUnlockInProgress.update { true }

            telemedService.unlockRemoteReport(
                requestPayloadModel.id,
                requestPayloadModel.telemedicineCenterId,
                reason,
            ).also { it.success?.let { _isLockOrUnlockInProgress.update { false } } }
                .also {
                    it.error?.let { e ->
                        emitNotification(BaseTelemedicineRemoteReportNotification.FailedToUnlockReportRequest(e))
                        _isLockOrUnlockInProgress.update { false }
                    }
                }
        }
    }

    /**
     * cancel report request
     */
    fun cancelRemoteReport(
        reason: TelemedicineReportRequestCancelReason,
        comment: String,
    ) {
        val requestPayloadModel = requireNotNull(incloudTelemedReportRequestDTO.value)

        screenModelScope.launch {
            // cancel uses its own flag, so the cancel action can show as busy while a lock or
            // unlock is also in progress.
            _isCancelInProgress.update { true }

            telemedService.cancelRemoteReportRequest(
                requestPayloadModel.id,
                requestPayloadModel.telemedicineCenterId,
                reason,
                comment,
            ).also { it.success?.let { _isCancelInProgress.update { false } } }
                .also {
                    // the error is wrapped in FailedToCancelReportRequest and emitted before the
                    // flag is cleared.
                    it.error?.let { error ->
                        emitNotification(BaseTelemedicineRemoteReportNotification.FailedToCancelReportRequest(error))
                        _isCancelInProgress.update { false }
                    }
                }
        }
    }
}
