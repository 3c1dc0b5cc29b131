/*
 * Defines the contract for a telemedicine report workflow. Read-only StateFlows expose
 * telemedicine centers, pending and finished report requests, each request list's refresh flag and
 * refresh time, PDF build state and two download progress values. Suspend functions refresh the
 * two request lists and act on a single request by id: lock, unlock, cancel, start analysis, build
 * a PDF and send a report.
 */
package vet.inpulse.app.telemedicineCenter.service

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

interface TelemedicineService {
    val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>>

    val pendingReportRequests: StateFlow<List<IncloudTelemedicineReportRequestDTO>>
    val isRefreshingPendingReportRequests: StateFlow<Boolean>
    /**
     * The refresh time is a nullable Long, so collectors must handle the case where no value is
     * present.
     */
    val refreshDatePendingReportRequests: StateFlow<Long?>

    val finishedRemoteReports: StateFlow<List<IncloudTelemedicineReportRequestDTO>>
    val isRefreshingFinishedRemoteReports: StateFlow<Boolean>
    val refreshDateFinishedRemoteReports: StateFlow<Long?>

    val buildPdfState: StateFlow<EcgReportPdfState>

    /**
     * Both download progress flows are nullable, so there may be no progress value to show.
     */
    val recordDataDownloadProgress: StateFlow<SyncDownloadProgress?>
    val analysisDownloadProgress: StateFlow<SyncDownloadProgress?>

    /**
     * Failures are wrapped in Kotlin's Result here, while lock, unlock and cancel return
     * ApiResult2 with an error type specific to each call.
     */
    suspend fun refreshPendingReportsRequests(): Result<List<IncloudTelemedicineReportRequestDTO>>

    suspend fun refreshFinishedRemoteReports(): Result<List<IncloudTelemedicineReportRequestDTO>>

    /**
     * Emits nullable values, so collectors must handle the case where there is no request for the
     * given id.
     */
    fun observeIncloudTelemedicineReportRequestDTO(id: Uuid): Flow<IncloudTelemedicineReportRequestDTO?>

    suspend fun lockRemoteReport(
        id: Uuid,
        centerId: Uuid,
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError>

    /**
     * Unlocking requires a free-text reason, which locking does not take.
     */
    suspend fun unlockRemoteReport(
        id: Uuid,
        centerId: Uuid,
        reason: String
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError>

    /**
     * Cancelling takes both an enumerated reason and a free-text comment.
     */
    suspend fun cancelRemoteReportRequest(
        id: Uuid,
        centerId: Uuid,
        reason: TelemedicineReportRequestCancelReason,
        comment: String,
    ): ApiResult2<Unit, IncloudCancelReportRequestError>
    /**
     * These three calls return their own result types rather than ApiResult2, and only sendReport
     * also takes a center id.
     */
    suspend fun startAnalysis(id: Uuid): StartAnalysisResult
    suspend fun buildEcgReportPdf(id: Uuid): BuildPdfResult
    suspend fun sendReport(id: Uuid, centerId: Uuid, message: String): SendReportResult
}
