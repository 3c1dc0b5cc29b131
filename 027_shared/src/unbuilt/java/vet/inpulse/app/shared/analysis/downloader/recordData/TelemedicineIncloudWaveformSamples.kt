/*
 * Downloads one lead's waveform samples for a record from the V1 incloud API and reports progress.
 * A returned API error or a thrown exception is logged and gives null, and returned API errors are
 * also appended to the shared collectedErrors flow. Whatever the outcome, the finally block bumps
 * the shared counter and publishes a Downloading state, so callers sharing one IntRef across leads
 * see a running count against samplesToDownload.
 */
package vet.inpulse.app.shared.analysis.downloader.recordData

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import kotlin.jvm.internal.Ref

import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudWaveformApiV1DTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.cloud.DownloadProgress

/**
 * ================================================================================================
 * WAVEFORM SAMPLES in V1
 * ================================================================================================
 */
internal suspend fun TelemedicineIncloudRecordDataDownloader.downloadWaveformSamples(
    waveform: IncloudWaveformApiV1DTO,
    lead: String,
    collectedErrors: MutableStateFlow<List<ApiError<*>>>,
    samplesDownloaded: Ref.IntRef,
    downloadState: MutableStateFlow<SyncDownloadProgress>,
    recordId: Uuid,
    samplesToDownload: Int,
): FloatArray? {
    try {
        val result = api.getExamSamplingFromIncloudV1(waveform.waveformId, lead)
        if (result.isError()) {
            val apiError = result.error
            if (apiError != null) {
                // update applies the append atomically, so other writers to the same flow do not
                // overwrite this error.
                collectedErrors.update { it + apiError }
            }
            logger.w { "Failed to download samples from incloud (V1) for record $recordId, waveform ${waveform.waveformId}, lead $lead: $apiError" }
            return null
        }
        // isError was false here, so getOrThrow yields the samples; anything it throws falls into
        // the catch below.
        return result.getOrThrow()
    } catch (e: Exception) {
        // A failed lead is logged and yields no samples
        logger.w { "Failed to download samples from incloud (V1) for record $recordId, waveform ${waveform.waveformId}, lead $lead: ${e.message}" }
        return null
    } finally {
        // Runs on success, API error and exception alike, so three attempted leads with one
        // failure still count 3.
        samplesDownloaded.element++
        // Update download progress after each lead completes
        downloadState.update {
            // Replaces the previous state outright rather than merging with it.
            SyncDownloadProgress.Downloading(
                recordId,
                DownloadProgress.Downloading(samplesDownloaded.element, samplesToDownload.toLong())
            )
        }
    }
}
