/*
 * Downloads one record's ECG waveforms from Incloud into a per-record local signal store and
 * publishes progress as a SyncDownloadProgress flow. The method hands a fresh state flow to
 * updateDownloadState, then launches a coroutine that fetches the record's waveform list, opens
 * the store and fetches the leads of each missing waveform concurrently. It writes only waveforms
 * whose leads all succeeded. Lead errors are collected so that the final Error state can report
 * one representative cause.
 */
package vet.inpulse.app.shared.analysis.downloader.recordData

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.DataDownloader
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.signalstore.SignalStore

@StabilityInferred(0)
class TelemedicineIncloudRecordDataDownloader(
    private val api: IncloudApi,
    private val recordDataFolder: Path,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
) : DataDownloader(scope) {
    private val logger: LoggerInterface = apiLogModule.getLogger("TelemedicineIncloudRecordDataDownloader")

    /**
     * Downloads the waveform data of the given record from Incloud into the local signal store,
     * skipping waveforms that are already stored.
     */
    fun downloadRecordData(recordId: Uuid) {
        // These state flows act as shared holders that the lead coroutines update and the code
        // reads once all waveforms are processed.
        val hasAnyWaveformFailed = MutableStateFlow(false)
        val collectedErrors = MutableStateFlow<List<ApiError<*>>>(emptyList())
        val downloadState =
            MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(id = recordId))
        // The flow is handed over in the Preparing state before the coroutine starts, so a caller
        // has a state to observe right away.
        updateDownloadState(recordId, downloadState)
        scope.launch {
            val response = api.getExamInfoFromIncloudV1(recordId)

            if (response.isError) {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        recordId,
                        cause = response.error.toDownloadErrorCause(),
                        response.error?.let { Throwable(it.message) })
                }
                return@launch
            }

            val waveformInfos = response.getOrThrow()

            // Each record has its own store file in recordDataFolder, and use closes it when the
            // block ends.
            val databaseName = "$recordId.inpdat"
            SignalStore.open(databaseName, recordDataFolder).use {
                it.let {
                    // we have to ensure that the record exists in the database
                    if (it.listAllRecords().isEmpty()) {
                        it.insertRecord(recordId.toString())
                    }
                }

                val existingWaveforms = it.listEcgWaveformsFromRecord(recordId.toString())
                val waveformsToDownload =
                    waveformInfos.waveforms.filter { waveformInfo -> existingWaveforms.none { it.id == waveformInfo.waveformId.toString() } }
                // The total counts leads, not samples. For example, waveforms with 3 and 2 leads
                // give a total of 5, and each successful lead response raises the downloaded count
                // by one.
                val numSamplesToDownload = waveformsToDownload.sumOf { it.leads.size }
                var numSamplesDownloaded = 0
                waveformsToDownload.forEach { waveformInfo ->
                    if (existingWaveforms.any { it.id == waveformInfo.waveformId.toString() }) return@forEach

                    // All leads of one waveform are requested concurrently. awaitAll waits for
                    // them, so waveforms are handled one after another.
                    val signals = waveformInfo.leads.map { leadId ->
                        async {
                            // a failed lead yields null and its error is collected
                            val leadResponse = api.getExamSamplingFromIncloudV1(waveformInfo.waveformId, leadId)
                            if (leadResponse.isError) {
                                leadResponse.error?.let { error -> collectedErrors.update { errors -> errors + error } }
                                null
                            } else {
                                numSamplesDownloaded++
                                downloadState.update {
                                    SyncDownloadProgress.Downloading(
                                        recordId,
                                        progress = DownloadProgress.Downloading(
                                            downloaded = numSamplesDownloaded.toLong(),
                                            total = numSamplesToDownload.toLong(),
                                        )
                                    )
                                }
                                leadResponse.getOrThrow()
                            }
                        }
                    }.awaitAll()

                    // ensure we got data for all leads, otherwise skip
                    val succeededLeads = signals.filterNotNull()
                    if (succeededLeads.size != waveformInfo.leads.size) {
                        // The incomplete waveform is not written, and the loop goes on to the next
                        // one. The flag turns the final state into Error.
                        hasAnyWaveformFailed.update { true }
                        return@forEach
                    }
                    // The shortest lead sets the sample count. For example, leads of 1000, 998 and
                    // 1000 samples give 998.
                    val numSamples = succeededLeads.minOf { it.size }
                    downloadState.update {
                        SyncDownloadProgress.Downloading(
                            recordId,
                            progress = DownloadProgress.Completed
                        )
                    }
                    // The waveform entry is created first, so its id exists when its data is
                    // inserted below.
                    it.createEcgWaveform(
                        waveformInfo.waveformId.toString(),
                        recordId.toString(),
                        waveformInfo.startTime,
                        waveformInfo.samplingFrequency.toFloat(),
                        waveformInfo.leads.size
                    )
                    it.insertEcgWaveformData(waveformInfo.waveformId.toString(), numSamples, succeededLeads, null)
                }
            }

            // Errors are ranked NotFound, then NetworkError, then the first one collected. For
            // example, [Unauthorized, NetworkError] yields NetworkError and so INTERNET_ISSUES. If
            // no error was collected, the cause is UNKNOWN and the message keeps only its base
            // text.
            if (hasAnyWaveformFailed.value) {
                val errorsSnapshot = collectedErrors.value
                val representativeError = errorsSnapshot.firstOrNull { it is ApiError.NotFound }
                    ?: errorsSnapshot.firstOrNull { it is ApiError.NetworkError }
                    ?: errorsSnapshot.firstOrNull()
                val baseMessage = "Failed to download all waveform data for record $recordId"
                val message = representativeError?.message?.let { "$baseMessage: $it" } ?: baseMessage
                downloadState.update {
                    SyncDownloadProgress.Error(
                        recordId,
                        cause = representativeError.toDownloadErrorCause(),
                        IllegalStateException(message)
                    )
                }
            } else {
                // The download is Completed only when every missing waveform had all its leads
                // downloaded, which includes the case where nothing was missing.
                downloadState.update { SyncDownloadProgress.Completed(recordId) }
            }
        }
    }

    /**
     * Maps an API error to the cause shown to the user. Only network and not-found errors get a
     * specific cause, and every other error or null becomes UNKNOWN.
     */
    private fun ApiError<*>?.toDownloadErrorCause(): SyncDownloadErrorCause = when (this) {
        is ApiError.NetworkError -> SyncDownloadErrorCause.INTERNET_ISSUES
        is ApiError.NotFound -> SyncDownloadErrorCause.NO_DATA_ON_SERVER
        is ApiError.Unauthorized, is ApiError.Forbidden, is ApiError.EndpointError, is ApiError.OtherError,
        is ApiError.ParseError, null -> SyncDownloadErrorCause.UNKNOWN
    }
}
