package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.telemedicineCenter.service.AnalysisRetryState
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.log.LoggerInterface

class IncloudTelemedicineService : TelemedicineService, KoinComponent {
    private val logger: LoggerInterface = get()

    /**
     * Starts Idle and is shared by both start methods, so whichever call finishes first sets it
     * back to Idle.
     */
    private val _analysisRetryState = MutableStateFlow<AnalysisRetryState>(AnalysisRetryState.Idle)

    override suspend fun startAnalysis(id: Uuid): StartAnalysisResult {
        try {
            _analysisRetryState.update { AnalysisRetryState.InProgress }
            // The lock comes before source resolution, so a Failed lock returns its own result and
            // nothing is opened.
            val lockResult = ensureLockedForAnalysis(id)
            return when (lockResult) {
                is LockForAnalysisResult.Failed -> lockResult.result
                is LockForAnalysisResult.Success -> {
                    val dto = lockResult.dto
                    // A Fail resolution returns its result without opening, even though the lock
                    // already succeeded.
                    when (val resolved = resolveAnalysisSource(dto)) {
                        is AnalysisSourceResolution.Fail -> resolved.result
                        AnalysisSourceResolution.Proceed -> openWithRecordData(dto)
                    }
                }
            }
        } finally {
            // Runs on every exit, including a Failed result, a Fail resolution, a thrown exception
            // or cancellation, so the state never stays InProgress after the call returns.
            _analysisRetryState.update { AnalysisRetryState.Idle }
        }
    }

    /**
     * Locks the analysis and opens it, preferring locally readable record data.
     * Unlike [startAnalysis], the analysis source is not resolved first.
     */
    override suspend fun startAnalysisFromLocalCache(id: Uuid): StartAnalysisResult {
        return openAnalysisPreferringLocalRecordData(id)
    }

    private suspend fun openAnalysisPreferringLocalRecordData(id: Uuid): StartAnalysisResult {
        try {
            _analysisRetryState.update { AnalysisRetryState.InProgress }
            return when (val lockResult = ensureLockedForAnalysis(id)) {
                is LockForAnalysisResult.Failed -> lockResult.result
                is LockForAnalysisResult.Success -> openWithRecordData(lockResult.dto)
            }
        } finally {
            _analysisRetryState.update { AnalysisRetryState.Idle }
        }
    }

    // Opens offline when the record data is already local; otherwise downloads it in the retry loop.
    private suspend fun openWithRecordData(dto: IncloudTelemedicineReportRequestDTO): StartAnalysisResult {
        val recordDataReadable = isRecordDataReadableLocally(dto.ecgRecordInfo.id)
        // Only when the record data cannot be read locally is the download retry loop entered.
        if (!recordDataReadable) {
            return runRetryLoop(dto) {
                downloadRecordDataAndAnalysis(it, false, true)
            }
        }
        logger.d { "Record data readable locally for ${dto.ecgRecordInfo.id}; opening offline." }
        return finishStartAnalysis(dto)
    }

}
