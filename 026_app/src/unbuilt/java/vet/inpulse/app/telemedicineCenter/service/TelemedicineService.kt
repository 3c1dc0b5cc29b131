/*
 * Declares the telemedicine contract: read-only state flows expose centers, pending and finished
 * report requests, refresh flags, refresh times, download progress, retry state and PDF-build
 * state, while suspend calls refresh lists, start analyses, build a report PDF and act on remote
 * reports. Each refresh call returns a Result holding the fetched list, alongside the matching
 * flag and time flows. Remote-report actions return ApiResult2 with an error type specific to each
 * action.
 */
package vet.inpulse.app.telemedicineCenter.service

import kotlin.Result
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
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
    fun getTelemedicineCenters(): StateFlow<List<IncloudTelemedicineCenterDTO>>
    fun getPendingReportRequests(): StateFlow<List<IncloudTelemedicineReportRequestDTO>>
    fun isRefreshingPendingReportRequests(): StateFlow<Boolean>
    /**
     * The refresh time is nullable, so observers must handle a missing value.
     */
    fun getRefreshDatePendingReportRequests(): StateFlow<Long?>
    suspend fun refreshPendingReportsRequests(): Result<List<IncloudTelemedicineReportRequestDTO>>

    fun getFinishedRemoteReports(): StateFlow<List<IncloudTelemedicineReportRequestDTO>>
    fun isRefreshingFinishedRemoteReports(): StateFlow<Boolean>
    fun getRefreshDateFinishedRemoteReports(): StateFlow<Long?>
    /**
     * Callers may omit isFavorite, which then passes null.
     */
    suspend fun refreshFinishedRemoteReports(
        isFavorite: Boolean? = null,
    ): Result<List<IncloudTelemedicineReportRequestDTO>>

    /**
     * The emitted value is nullable, so collectors must handle null for the given id.
     */
    fun observeIncloudTelemedicineReportRequestDTO(id: Uuid): Flow<IncloudTelemedicineReportRequestDTO?>

    fun getBuildPdfState(): StateFlow<EcgReportPdfState>

    /**
     * Live download progress, keyed by id:
     *
     * - [recordDataDownloadProgress] — progress of downloading record data.
     * - [analysisDownloadProgress] — progress of downloading analysis results.
     */
    val recordDataDownloadProgress: StateFlow<Map<Uuid, SyncDownloadProgress>>
    /**
     * Each map holds one progress entry per Uuid, and the whole map is replaced as a StateFlow
     * value.
     */
    val analysisDownloadProgress: StateFlow<Map<Uuid, SyncDownloadProgress>>

    /**
     * Retry state of analyses.
     */
    val analysisRetryState: StateFlow<AnalysisRetryState>

    /**
     * Starts the analysis of the record with the given [id].
     */
    suspend fun startAnalysis(id: Uuid): StartAnalysisResult

    /**
     * Variant of [startAnalysis] that works from locally cached data.
     */
    suspend fun startAnalysisFromLocalCache(id: Uuid): StartAnalysisResult

    /**
     * Variant of [startAnalysis] that starts a fresh analysis.
     */
    suspend fun startAnalysisFresh(id: Uuid): StartAnalysisResult

    /**
     * Builds the ECG report PDF for [id] and writes it to [outputFile].
     */
    suspend fun buildEcgReportPdf(id: Uuid, outputFile: Path): BuildPdfResult

    /**
     * Lock and unlock both name the center as well as the report id; unlock also takes a free-text
     * reason.
     */
    suspend fun lockRemoteReport(id: Uuid, centerId: Uuid): ApiResult2<Unit, IncloudLockRemoteReportRequestError>
    suspend fun unlockRemoteReport(id: Uuid, centerId: Uuid, reason: String): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError>
    /**
     * Cancelling needs both a typed reason and a free-text comment.
     */
    suspend fun cancelRemoteReportRequest(id: Uuid, centerId: Uuid, reason: TelemedicineReportRequestCancelReason, comment: String): ApiResult2<Unit, IncloudCancelReportRequestError>
    suspend fun sendReport(id: Uuid, centerId: Uuid, message: String): SendReportResult
    /**
     * The error side is Unit, so a failure carries no detail.
     */
    suspend fun toggleReportRequestFavorite(id: Uuid): ApiResult2<Unit, Unit>
}
