/*
 * Fetches the samples of one waveform lead and reports overall progress. samplesDownloaded is a
 * counter shared across calls, and each call bumps it once.
 */
package vet.inpulse.app.shared.analysis.downloader.recordData

import kotlin.jvm.internal.Ref
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.core.client.apis.incloud.IncloudWaveformApiV1DTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.cloud.DownloadProgress

internal suspend fun TelemedicineIncloudRecordDataDownloader.downloadWaveformSamples(
    waveform: IncloudWaveformApiV1DTO,
    lead: String,
    samplesDownloaded: Ref.IntRef,
    downloadState: MutableStateFlow<SyncDownloadProgress>,
    recordId: Uuid,
    samplesToDownload: Int,
): FloatArray? {
    // Any Exception from the request or getOrThrow turns into null instead of propagating.
    return try {
        api.getExamSamplingFromIncloudV1(waveform.waveformId, lead).getOrThrow()

    } catch (e: Exception) {
        null
    } finally {
        // This runs on both success and failure, so the count tracks attempted leads. For example,
        // the third call out of samplesToDownload = 12 reports bytesRead 3 of totalBytes 12.
        samplesDownloaded.element++
        downloadState.update {
            SyncDownloadProgress.Downloading(
                id = recordId,
                progress = DownloadProgress.Downloading(
                    bytesRead = samplesDownloaded.element,
                    totalBytes = samplesToDownload.toLong()
                )
            )
        }
    }
}
