/*
 * Downloads the data of one ECG record for a report request, choosing the downloader by whether
 * the exam is in incloud, and reduces the outcome to success or failure. Each path starts the
 * download, then observes it, copying each progress value into recordDataDownloadProgress while
 * waiting for the completion value.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

suspend fun IncloudTelemedicineService.downloadRecordDataAction(
    reportRequest: IncloudTelemedicineReportRequestDTO,
    ecgRecordId: Uuid,
): IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult {
    // Exams in incloud are fetched by record id alone; others need a data URL taken from the
    // record info.
    val downloadProgressResult = if (reportRequest.isExamInIncloud()) {
        incloudRecordDataDownloader.downloadRecordData(ecgRecordId)
        incloudRecordDataDownloader.observeDownload(ecgRecordId)
            .onEach { result -> recordDataDownloadProgress.update { result } }
            .waitForDownloadCompletion()
    } else {
        // A missing data URL ends the call with a failure before any download starts.
        val dataUrl = when (val recordInfo = reportRequest.ecgRecordInfo) {
            is EcgRecordInfoDTO.V1 -> recordInfo.dataUrl
        } ?: return IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData

        objectStorageRecordDataDownloader.downloadRecordData(ecgRecordId, dataUrl)
        objectStorageRecordDataDownloader.observeDownload(ecgRecordId)
            .onEach { result -> recordDataDownloadProgress.update { result } }
            .waitForDownloadCompletion()
    }

    logger.d { "finished download: ecgRecordId $ecgRecordId. Download progress: $downloadProgressResult" }
    // Only an Error completion maps to failure; any other final progress counts as success.
    return when {
        downloadProgressResult is SyncDownloadProgress.Error -> IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData
        else -> {
            IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Success
        }
    }
}
