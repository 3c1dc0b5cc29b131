/*
 * Downloads an ECG record's data for a telemedicine report request, choosing the source by whether
 * the exam is in Incloud: the service's Incloud downloader, or the object-storage downloader fed
 * with the V1 record info's data URL. Either way the download is started, its progress flow is
 * observed with each value handed to the service, and the call suspends until completion. A
 * missing URL or a final Error progress gives a failure result; anything else gives success.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

private suspend fun downloadDataAsync(
    reportRequest: IncloudTelemedicineReportRequestDTO,
    service: IncloudTelemedicineService,
    recordId: Uuid
): IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult {

    // Each branch yields what waitForDownloadCompletion returns; only an Error value counts as
    // failure below.
    val result = if (reportRequest.isExamInIncloud) {
        service.logger.d { "Starting download record data from Incloud for ecgRecordId ${recordId}" }
        // The download is started before its progress is observed, and the observation is what
        // suspends until it ends.
        service.incloudRecordDataDownloader.downloadRecordData(recordId)
        service.incloudRecordDataDownloader.observeDownload(recordId)
            .onEach {
                service.incloudDownloadProgressResult(it)
            }.waitForDownloadCompletion()

    } else {
        service.logger.d { "Starting download record data from ObjectStorage for ecgRecordId ${recordId}" }
        val ecgRecordInfo = reportRequest.ecgRecordInfo
        when (ecgRecordInfo) {
            is EcgRecordInfoDTO.V1 -> {
                val url = ecgRecordInfo.dataUrl
                    ?: return IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData

                service.objectStorageRecordDataDownloader.downloadRecordData(recordId, url)
                service.objectStorageRecordDataDownloader.observeDownload(recordId)
                    .onEach { downloadProgress ->
                        service.recordDataDownloadProgress.update { downloadProgress }
                    }
                    .waitForDownloadCompletion()
            }
        }
    }
    service.logger.d { "finished download: ecgRecordId ${recordId}. Download progress: $result" }
    // Any final value that is not Error, whatever its kind, is reported as success.
    if (result is SyncDownloadProgress.Error) return IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData

    return IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Success
}
