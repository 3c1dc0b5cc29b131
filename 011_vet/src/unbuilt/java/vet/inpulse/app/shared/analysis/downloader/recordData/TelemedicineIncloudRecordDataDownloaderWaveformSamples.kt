/*
 * Fetches one lead's samples for an incloud waveform through the downloader's api, logging and
 * swallowing any exception, and publishes a shared counter's new value into a download-state flow
 * after each attempt.
 */
package vet.inpulse.app.shared.analysis.downloader.recordData

import kotlin.uuid.Uuid
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.core.client.apis.incloud.IncloudWaveformApiV1DTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.cloud.DownloadProgress

// Downloads the samples of one lead; returns null on failure. Progress advances on every outcome.
private suspend fun TelemedicineIncloudRecordDataDownloader.downloadWaveformSamples(
    waveform: IncloudWaveformApiV1DTO,
    lead: String,
    samplesDownloaded: Ref.IntRef,
    downloadState: MutableStateFlow<SyncDownloadProgress>,
    recordId: Uuid,
    samplesToDownload: Int,
): FloatArray? {
    return try {
        // getOrThrow turns a failed result into an exception, so the catch below handles returned
        // failures and thrown errors alike.
        api.getExamSamplingFromIncloudV1(waveform.waveformId, lead).getOrThrow()
    } catch (e: Exception) {
        logger.w { "Failed to download samples from incloud (V1) for record $recordId, waveform ${waveform.waveformId}, lead $lead: ${e.message}" }
        null
    } finally {
        // The counter is a Ref owned by the caller and shared across calls, so its total
        // accumulates; with samplesToDownload 4, the third attempt reports 3 of 4.
        samplesDownloaded.element++
        downloadState.update {
            SyncDownloadProgress.Downloading(
                recordId,
                DownloadProgress.Downloading(
                    samplesDownloaded.element,
                    samplesToDownload.toLong(),
                ),
            )
        }
    }
}
