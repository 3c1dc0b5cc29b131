package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.log.LoggerInterface

@OptIn(ExperimentalUuidApi::class)
class IncloudTelemedicineService :
    TelemedicineService,
    KoinComponent {

    /**
     * Unknown JSON keys are skipped instead of throwing, so fields the DTOs lack don't break
     * decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Resolved from Koin once at construction, which fails if no LoggerInterface is registered.
     */
    private val logger: LoggerInterface = get()

    // Looks in the pending requests first, then in the finished remote reports.
    private fun findIncloudTelemedicineReportRequestDTO(id: Uuid): IncloudTelemedicineReportRequestDTO? {
        logger.v { "Finding IncloudTelemedicineReportRequestDTO with id: $id" }
        val firstPendingRequest = pendingReportRequests.value.firstOrNull { it.id == id }
        logger.v { "First pending request: $firstPendingRequest" }
        // A pending request wins when the same id is also among finished reports.
        if (firstPendingRequest != null) return firstPendingRequest
        val firstFinishedReport = finishedRemoteReports.value.firstOrNull { it.id == id }
        logger.v { "First finished report: $firstFinishedReport" }
        // Null when the id is in neither list.
        return firstFinishedReport
    }

    /**
     * Failed already holds a StartAnalysisResult.Failed ready to return.
     */
    private sealed interface LockForAnalysisResult {
        data class Success(
            val dto: IncloudTelemedicineReportRequestDTO
        ) : LockForAnalysisResult

        data class Failed(
            val result: StartAnalysisResult.Failed
        ) : LockForAnalysisResult
    }

    private sealed interface AnalysisSourceResolution {
        data object Proceed : AnalysisSourceResolution

        data class Fail(
            val result: StartAnalysisResult.Failed
        ) : AnalysisSourceResolution
    }

    sealed interface DownloadRecordDataAndAnalysisResult {
        data object Success : DownloadRecordDataAndAnalysisResult

        /**
         * Tells which of the two downloads failed.
         */
        sealed interface Failed : DownloadRecordDataAndAnalysisResult {
            data object FailedToDownloadRecordData : Failed

            data object FailedToDownloadAnalysis : Failed
        }
    }
}
