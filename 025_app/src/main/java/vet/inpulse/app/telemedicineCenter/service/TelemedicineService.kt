/*
 * Declares the contract that telemedicine center code works against. Read-only StateFlows publish
 * the telemedicine centers, pending and finished report requests with their refreshing flags and
 * refresh times, per-id download progress, analysis retry state and PDF build state. Suspend
 * functions trigger refreshes, lock, unlock or cancel a remote request, start analysis, build the
 * ECG PDF, send a report and toggle a favorite. Outcomes come back as a Kotlin Result, as
 * ApiResult2 with an error type for each operation, or as dedicated result types, so each caller
 * branches on the outcome it receives.
 */
package vet.inpulse.app.telemedicineCenter.service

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
    val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>>

    val pendingReportRequests: StateFlow<List<IncloudTelemedicineReportRequestDTO>>
    val isRefreshingPendingReportRequests: StateFlow<Boolean>
    /**
     * Time of the last refresh of the pending list, null before the first one; the unit is not
     * fixed by this contract.
     */
    val refreshDatePendingReportRequests: StateFlow<Long?>

    val finishedRemoteReports: StateFlow<List<IncloudTelemedicineReportRequestDTO>>
    val isRefreshingFinishedRemoteReports: StateFlow<Boolean>
    val refreshDateFinishedRemoteReports: StateFlow<Long?>

    val buildPdfState: StateFlow<EcgReportPdfState>

    suspend fun refreshPendingReportsRequests(): Result<List<IncloudTelemedicineReportRequestDTO>>

    /**
     * Every filter defaults to null, so callers can pass any subset by name, or none at all.
     */
    suspend fun refreshFinishedRemoteReports(
        isFavorite: Boolean? = null,
        since: Long? = null,
        until: Long? = null
    ): Result<List<IncloudTelemedicineReportRequestDTO>>

    /**
     * The element type is nullable, so collectors must handle a null emission for the given id.
     */
    fun observeIncloudTelemedicineReportRequestDTO(id: Uuid): Flow<IncloudTelemedicineReportRequestDTO?>

    suspend fun lockRemoteReport(
        id: Uuid,
        centerId: Uuid
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError>

    /**
     * Unlike locking, unlocking requires a free-text reason alongside the request and center ids.
     */
    suspend fun unlockRemoteReport(
        id: Uuid,
        centerId: Uuid,
        reason: String
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError>

    suspend fun cancelRemoteReportRequest(
        id: Uuid,
        centerId: Uuid,
        reason: TelemedicineReportRequestCancelReason,
        comment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError>

    /**
     * Progress maps are keyed by Uuid, so each entry tracks one download independently.
     */
    val recordDataDownloadProgress: StateFlow<Map<Uuid, SyncDownloadProgress>>
    val analysisDownloadProgress: StateFlow<Map<Uuid, SyncDownloadProgress>>
    val analysisRetryState: StateFlow<AnalysisRetryState>

    /**
     * Запускает анализ заявки [id].
     */
    suspend fun startAnalysis(id: Uuid): StartAnalysisResult

    /**
     * Запускает анализ, используя локально закешированные данные.
     */
    suspend fun startAnalysisFromLocalCache(id: Uuid): StartAnalysisResult

    /**
     * Запускает анализ с полной повторной загрузкой данных.
     */
    suspend fun startAnalysisFresh(id: Uuid): StartAnalysisResult

    /**
     * Генерирует PDF с заключением ЭКГ для заявки [id] и сохраняет в путь [outputFile].
     */
    suspend fun buildEcgReportPdf(
        id: Uuid,
        outputFile: Path,
    ): BuildPdfResult

    /**
     * Отправляет заключение по заявке [id] на центр [centerId].
     */
    suspend fun sendReport(
        id: Uuid,
        centerId: Uuid,
        message: String,
    ): SendReportResult

    /**
     * Both type parameters are Unit, so the result signals only success or failure and carries no
     * error detail.
     */
    suspend fun toggleReportRequestFavorite(id: Uuid): ApiResult2<Unit, Unit>
}
