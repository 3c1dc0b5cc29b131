package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.telemedicineCenter.isAlreadyLocked
import vet.inpulse.app.telemedicineCenter.service.AnalysisRetryState
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.toUuid
import kotlin.uuid.Uuid

class IncloudTelemedicineService(
    private val authManager: AuthenticationManager,
    private val logger: LoggerInterface,
    private val fileCache: EcgAnalysisFileCache,
    private val ecgAnalysisStarter: EcgAnalysisStarter
) : TelemedicineService, KoinComponent {

    private val _analysisRetryState = MutableStateFlow<AnalysisRetryState>(AnalysisRetryState.Idle)

    override suspend fun startAnalysisFresh(id: Uuid): StartAnalysisResult {
        // The cached analysis for this id is cleared before opening, so the start cannot reuse it.
        fileCache.clearEcgAnalysis(id)
        return openAnalysisPreferringLocalRecordData(id)
    }

    /**
     * Executes a suspending [downloadBlock] up to 3 times with an increasing countdown delay
     * between attempts, exposing the live retry state via [_analysisRetryState].
     *
     * Returns [StartAnalysisResult.Failed.FailedToDownloadRecordData] if the last attempt
     * failed due to record data download, [StartAnalysisResult.Failed.FailedToDownloadAnalysis]
     * for any other failure, or - on the first [DownloadRecordDataAndAnalysisResult.Success] -
     * performs the final analysis start.
     */
    private suspend fun runRetryLoop(
        dto: IncloudTelemedicineReportRequestDTO,
        downloadBlock: suspend (IncloudTelemedicineReportRequestDTO) -> DownloadRecordDataAndAnalysisResult
    ): StartAnalysisResult {
        val maxAttempts = 3
        // Wait times (seconds) before each retry attempt (length = maxAttempts - 1)
        val backoffSecondsBetweenAttempts = listOf(4, 8)

        var lastFailure: DownloadRecordDataAndAnalysisResult.Failed? = null

        repeat(maxAttempts) { attemptIndex ->
            _analysisRetryState.update { AnalysisRetryState.InProgress }

            when (val result = downloadBlock(dto)) {
                DownloadRecordDataAndAnalysisResult.Success -> {
                    // repeat is inline, so this returns from runRetryLoop itself and stops any
                    // further attempts.
                    return finishStartAnalysis(dto)
                }

                is DownloadRecordDataAndAnalysisResult.Failed -> {
                    lastFailure = result

                    // Don't wait after the last attempt - the loop will end
                    val isLastAttempt = attemptIndex == maxAttempts - 1
                    if (!isLastAttempt) {
                        // This is only reached for attempts that are not the last, so the list
                        // needs exactly maxAttempts - 1 entries. Raising maxAttempts without
                        // extending it throws IndexOutOfBoundsException. With 4 and 8, a run that
                        // fails every time waits 12 seconds in all.
                        val waitSeconds = backoffSecondsBetweenAttempts[attemptIndex]
                        // The index counts up from 0, so the value shown counts down. With a
                        // 4-second wait it emits 4, 3, 2, 1. attemptIndex + 2 is the 1-based
                        // number of the next attempt, so the first failure reports attempt 2 of 3.
                        repeat(waitSeconds) { secondsRemaining ->
                            _analysisRetryState.update {
                                AnalysisRetryState.RetryingIn(
                                    waitSeconds - secondsRemaining,
                                    attemptIndex + 2,
                                    maxAttempts
                                )
                            }
                            delay(1.seconds)
                        }
                    }
                }
            }
        }

        // lastFailure is guaranteed to be Failed because the loop only exits
        // via Success (in which case we return inside the loop) or after maxAttempts Failed attempts.
        return when (lastFailure) {
            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData ->
                StartAnalysisResult.Failed.FailedToDownloadRecordData

            // null is listed only to make the when exhaustive.
            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis, null ->
                StartAnalysisResult.Failed.FailedToDownloadAnalysis
        }
    }

    /**
     * Finds the report request, ensures it is locked by the current user,
     * and returns it if ready for analysis.
     */
    private suspend fun ensureLockedForAnalysis(id: Uuid): LockForAnalysisResult {
        var dto = findIncloudTelemedicineReportRequestDTO(id)
            ?: return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.ReportRequestNotFound)

        val userId = authManager.getCurrentUserId().value?.toUuid()
            ?: return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.UserNotLoggedIn)

        logger.d { "Starting analysis for record ${dto.ecgRecordInfo.id}, report ${id}" }

        if (!dto.isLocked) {
            val lockResult = lockRemoteReport(id, dto.telemedicineCenterId)
            val lockError = lockResult.error
            // A report that is already locked is not a failure here. Ownership is settled by the
            // cardiologistId comparison.
            if (lockError != null && !lockError.isAlreadyLocked()) {
                // Network errors are kept apart from other lock errors so the caller can report a
                // missing connection.
                val failed = if (lockError is ApiError.NetworkError) {
                    StartAnalysisResult.Failed.NoConnection
                } else {
                    StartAnalysisResult.Failed.FailedToLockReport
                }
                return LockForAnalysisResult.Failed(failed)
            }

            if (lockResult.success != null) {
                logger.d { "Report request with id: $id locked successfully" }
            }

            // The report is read again after locking so that cardiologistId reflects whoever holds
            // the lock now. This includes the already-locked case, where the lock error is ignored
            // and the check below decides.
            dto = findIncloudTelemedicineReportRequestDTO(id)
                ?: return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.ReportRequestNotFound)
        }

        // This also covers reports that were locked before this call, for which no lock was
        // attempted.
        if (dto.cardiologistId != userId) {
            return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.LockedByOtherUser)
        }

        return LockForAnalysisResult.Success(dto)
    }

    private suspend fun finishStartAnalysis(dto: IncloudTelemedicineReportRequestDTO): StartAnalysisResult {
        val startedAnalysis = ecgAnalysisStarter.startNewAnalysis(dto)

        if (!startedAnalysis) {
            return StartAnalysisResult.Failed.FailedToStartAnalysis
        }

        logger.d { "Started analysis for record ${dto.ecgRecordInfo.id}, report ${dto.id}" }
        return StartAnalysisResult.Success
    }

}
