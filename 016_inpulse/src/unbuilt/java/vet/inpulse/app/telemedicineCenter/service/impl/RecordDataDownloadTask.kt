/*
 * Downloads the ECG record data behind one telemedicine report request and reports whether it
 * succeeded. The request picks the source: the Incloud downloader when the exam is in Incloud,
 * otherwise the object storage downloader, given the V1 record info's data URL. Each branch starts
 * the download, observes it by record id, copies every progress value into the service's shared
 * progress map under the report id, and waits on that flow. Only an Error progress or a missing
 * data URL gives a failure result.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

internal class RecordDataDownloadTask(
    private val reportRequest: IncloudTelemedicineReportRequestDTO,
    private val service: IncloudTelemedicineService,
    private val recordId: Uuid,
    private val reportId: Uuid,
) : suspend (CoroutineScope) -> IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult {
    override suspend fun invoke(scope: CoroutineScope): IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult {
        val downloadProgressResult = if (reportRequest.isExamInIncloud()) {
            service.logger.d { "Starting download record data from Incloud for ecgRecordId $recordId" }
            service.incloudRecordDataDownloader.downloadRecordData(recordId)

            // onEach is lazy, so the map is only updated while waitForDownloadCompletion collects
            // the flow.
            val progress = service.incloudRecordDataDownloader.observeDownload(recordId)
                .onEach { progress ->
                    service.recordDataDownloadProgress.update {
                        // The key is reportId rather than recordId, so readers of the map look
                        // progress up per report, and plus replaces any earlier entry for that
                        // report.
                        it.plus(reportId to progress)
                    }
                }
            progress.waitForDownloadCompletion()
        } else {
            service.logger.d { "Starting download record data from ObjectStorage for ecgRecordId $recordId" }
            when (val recordInfo = reportRequest.ecgRecordInfo) {
                is EcgRecordInfoDTO.V1 -> {
                    val dataUrl = recordInfo.dataUrl
                    // A null URL returns the failure at once, skipping the completion log below.
                    if (dataUrl != null) {
                        service.objectStorageRecordDataDownloader.downloadRecordData(
                            recordId,
                            dataUrl
                        )
                        val progress =
                            service.objectStorageRecordDataDownloader.observeDownload(recordId)
                                .onEach { progress ->
                                    service.recordDataDownloadProgress.update {
                                        it.plus(reportId to progress)
                                    }
                                }
                        val progressResult = progress.waitForDownloadCompletion()
                        progressResult
                    } else {
                        // no data url to download from, so return early
                        return IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData
                    }
                }
            }
        }
        service.logger.d { "finished download: ecgRecordId $recordId. Download progress: $downloadProgressResult" }
        // Any result other than SyncDownloadProgress.Error counts as Success.
        return if (downloadProgressResult is SyncDownloadProgress.Error) {
            IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData
        } else {
            IncloudTelemedicineService.DownloadRecordDataAndAnalysisResult.Success
        }
    }
}
