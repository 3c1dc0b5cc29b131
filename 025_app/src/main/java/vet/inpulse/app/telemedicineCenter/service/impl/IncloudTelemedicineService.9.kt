package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.TelemedicineObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.log.LoggerInterface

class IncloudTelemedicineService(
    private val api: IncloudApi,
    private val incloudEcgAnalysisDownloader: TelemedicineObjectStorageEcgAnalysisDownloader,
    private val fileCache: EcgAnalysisFileCache,
    private val scope: CoroutineScope,
    private val logger: LoggerInterface,
) : TelemedicineService,
    KoinComponent {

    override suspend fun toggleReportRequestFavorite(id: Uuid): ApiResult2<Unit, Unit> {
        // Only reports already in the finished list can be toggled; any other id returns NotFound
        // without calling the API.
        val target = finishedRemoteReports.value.firstOrNull { it.id == id }
            ?: return ApiResult2(error = ApiError.NotFound)

        // The new state comes from the in-memory copy, e.g. cached false sends true.
        val newFavoriteState = !target.isFavorite
        val result = api.setReportRequestFavorite(id, newFavoriteState)

        // The local list changes only on success, so a failed call leaves the cached favorite
        // state as it was.
        if (result.success != null) {
            // Update the in-memory list
            finishedRemoteReports.update { list ->
                list.map { item ->
                    if (item.id == id) item.copy(isFavorite = newFavoriteState)
                    else item
                }
            }
        }
        if (result.error != null) {
            logger.e { "Failed to toggle favorite for report $id: ${result.error}" }
        }

        return result
    }

    private suspend fun downloadRecordDataAndAnalysis(
        reportRequest: IncloudTelemedicineReportRequestDTO,
        requireAnalysis: Boolean,
        skipAnalysisDownload: Boolean = false,
        allowCachedAnalysisFallback: Boolean = true
    ): DownloadRecordDataAndAnalysisResult {
        val ecgId = reportRequest.ecgRecordInfo.id
        val reportRequestId = reportRequest.id

        // Record data download starts first so it runs concurrently with the analysis download
        // below; its result is returned only once analysis checks pass.
        val downloadRecordDataJob = scope.async {
            downloadRecordDataBlock(
                reportRequest = reportRequest,
                recordId = ecgId,
                reportRequestId = reportRequestId
            )
        }

        val analysisUrl = reportRequest.analysisUrl

        val analysisProgress = if (skipAnalysisDownload) {
            logger.d { "Skipping analysis download for report $reportRequestId (requested by caller)." }
            null
        } else if (analysisUrl.isNullOrBlank()) {
            logger.d { "Analysis URL is empty/null for report $reportRequestId. Skipping download." }
            null
        } else {
            downloadAnalysis(reportRequestId, analysisUrl)
        }

        // Determine analysis failure
        // Success if we get a progress event and it's not Error
        // Failure if analysisProgress is null (URL empty or download skipped) or is Error
        val isAnalysisFailed =
            analysisProgress == null || analysisProgress is SyncDownloadProgress.Error

        // When analysis is not required, a failed or skipped analysis download is ignored and the
        // record data result is returned.
        if (requireAnalysis && isAnalysisFailed) {
            logger.d { "Failed to download analysis for report $reportRequestId; result: $analysisProgress" }

            // Fallback: check local file cache. If the analysis JSON is already cached on disk,
            // we can still proceed without contacting the server.
            val cacheMissing = fileCache.loadEcgAnalysisJson(reportRequestId) == null

            // With fallback disabled the call fails even if a cached analysis exists; the cache is
            // still read so a miss can be logged.
            if (!allowCachedAnalysisFallback || cacheMissing) {
                if (cacheMissing) logger.d { "No analysis found in cache for report $reportRequestId" }
                return DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis
            }
        }

        return downloadRecordDataJob.await()
    }

    suspend fun downloadAnalysis(reportId: Uuid, analysisUrl: String): SyncDownloadProgress? {
        logger.d { "Starting download analysis for report $reportId" }
        incloudEcgAnalysisDownloader.downloadEcgAnalysis(reportId, analysisUrl)
        // Each progress event replaces this report's previous entry in the shared map, so it
        // always holds the latest state.
        return incloudEcgAnalysisDownloader.observeDownload(reportId)
            .onEach { progress ->
                analysisDownloadProgress.update { it + (reportId to progress) }
            }
            .waitForDownloadCompletion()
    }
}
