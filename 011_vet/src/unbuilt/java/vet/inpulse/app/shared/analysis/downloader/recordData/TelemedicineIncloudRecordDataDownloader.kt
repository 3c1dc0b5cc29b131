/*
 * Downloads a record's ECG waveforms from the cloud API into a local signal store and reports
 * progress through a state flow registered with the base downloader. The public method registers a
 * Preparing state at once, then launches a coroutine on the inherited scope. That coroutine
 * fetches the exam info, opens the record's store, skips waveforms already stored and downloads
 * each remaining waveform's leads in parallel. A waveform is written only if all of its leads
 * arrive; otherwise a shared flag is set, and that flag decides whether the final state is Error
 * or Completed.
 */
package vet.inpulse.app.shared.analysis.downloader.recordData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import okio.Path
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.DataDownloader
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.signalstore.SignalStore

/**
 * The scope defaults to IO dispatchers with a SupervisorJob, so one failed download job does not
 * cancel other jobs launched on the same scope.
 */
class TelemedicineIncloudRecordDataDownloader(
    private val api: IncloudApi,
    private val recordDataFolder: Path,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
) : DataDownloader(scope) {
    private val logger = apiLogModule.getLogger("TelemedicineIncloudRecordDataDownloader")

    /**
     * Returns without waiting for the download; callers follow the outcome through the state flow
     * handed to updateDownloadState.
     */
    fun downloadRecordData(recordId: Uuid) {
        // Set by any waveform that is missing a lead, and read only after the store is closed to
        // choose the final state.
        val hasAnyWaveformFailed = MutableStateFlow(false)

        val downloadState: MutableStateFlow<SyncDownloadProgress> =
            MutableStateFlow(SyncDownloadProgress.Preparing(recordId))

        // The state is registered before the launch, so observers see Preparing before any network
        // call is made.
        updateDownloadState(recordId, downloadState)

        scope.launch {
            // If the exam info call fails, the state becomes Error with NO_DATA_ON_SERVER and the
            // coroutine returns before any store is opened, so getOrThrow is reached only on
            // success.
            val examInfos = api.getExamInfoFromIncloudV1(recordId).also {
                if (it.isError()) {
                    downloadState.update {
                        SyncDownloadProgress.Error(
                            recordId,
                            SyncDownloadErrorCause.NO_DATA_ON_SERVER,
                            null
                        )
                    }
                    return@launch
                }
            }.getOrThrow()

            // Each record has its own store named after its id, and use closes it after the loop
            // even if an exception escapes.
            SignalStore.open("$recordId.inpdat", recordDataFolder).use { signalStore ->
                if (signalStore.listAllRecords().isEmpty())
                    // The record row is inserted only into an empty store, so calling this again
                    // for the same record does not add it twice.
                    signalStore.insertRecord(recordId.toString())

                val storedWaveforms = signalStore.listEcgWaveformsFromRecord(recordId.toString())

                // Waveforms are matched to stored ones by their string id, so a later call resumes
                // and fetches only the waveforms that were never written.
                val waveformsToDownload = examInfos.waveforms.filter {
                    !(storedWaveforms.any { dbWaveform -> dbWaveform.id == it.waveformId.toString() })
                }

                // This counts leads, not samples: waveforms with 8 and 12 leads give 20, the total
                // shown in each progress update.
                val numberOfSamplesToDownload = waveformsToDownload.sumOf { it.leads.size }
                var downloadedSamplesCount = 0

                waveformsToDownload.forEach { examWaveform ->
                    val waveformId = examWaveform.waveformId.toString()

                    if (storedWaveforms.any { dbWaveform -> dbWaveform.id == waveformId })
                        return@forEach

                    // Each lead gets its own async child, so the leads of one waveform download at
                    // the same time, while awaitAll makes waveforms run one after another.
                    val successfulSamples = examWaveform.leads.map { lead ->
                        async {
                            logger.d("Downloading $lead")
                            var successfulDownloads = true
                            val samples = api
                                .downloadFileV1(lead)
                                .also {
                                    if (it is Result.Error) {
                                        logger.e("Failed to download waveform samples for $lead [${it.getOrNull<Any, HttpError>()}]")
                                        successfulDownloads = false
                                        return@also
                                    }
                                }
                                .map {
                                    signed16Buffer(it)
                                }
                                .onEach(fun(it: Result.Progress) {
                                    when (it) {
                                        is Result.Progress.Computing -> logger.d("Computing ${it.progress}/${it.total} (${it.progress / it.total}%) samples for $lead")
                                        is Result.Progress.Downloading -> logger.d("Downloading ${it.progress}/${it.total} (${it.progress / it.total}%) bytes for $lead")
                                        else -> {}
                                    }
                                    // Every progress emission replaces the state with InProgress.
                                    // It holds current and total values, a percentage, leads done
                                    // so far, total leads and a phase label. Progress 50 of 200
                                    // gives 25.0, and progress 0 gives 0.
                                    downloadState.value = SyncDownloadProgress.Downloading(
                                        recordId,
                                        DownloadProgress.InProgress(
                                            it.progress.toDouble(),
                                            if (it.progress == 0.0) 0.0 else (it.progress.toDouble() / it.total.toDouble()) * 100.0,
                                            it.total.toDouble(),
                                            downloadedSamplesCount.toDouble(),
                                            numberOfSamplesToDownload.toDouble(),
                                            when (it) {
                                                is Result.Progress.Computing -> "Computing"
                                                is Result.Progress.Downloading -> "Downloading"
                                                else -> "Unknown"
                                            }
                                        )
                                    )
                                })
                                .onCompletion {
                                    // The counter after lastOrNull goes up once for each lead that
                                    // emitted anything.
                                    logger.d("$lead downloaded")
                                }
                                .lastOrNull().also { if (it != null) downloadedSamplesCount++ }
                                ?.getOrNull<_, CloudError>().let { if (!successfulDownloads || it == null) return@async null else it }

                            // The result is null when any emission was an error or the last one
                            // carried no payload, and filterNotNull then drops that lead.
                            return@async samples
                        }
                    }.awaitAll().filterNotNull()

                    // If even one lead is missing, the whole waveform is not written, so it stays
                    // absent from the store and a later call tries it again.
                    if (successfulSamples.size != examWaveform.leads.size) {
                        hasAnyWaveformFailed.update { true }
                        return@forEach
                    }

                    // Channels are cut to the shortest lead so they are written with equal length:
                    // leads of 5000 and 4998 samples store 4998 each.
                    val numSamples = successfulSamples.minOf { it.size }

                    // This Completed progress refers to one waveform and is set before the store
                    // writes.
                    downloadState.update {
                        SyncDownloadProgress.Downloading(
                            recordId,
                            DownloadProgress.Completed
                        )
                    }

                    // The waveform's metadata row is created first, and its sample data is
                    // inserted under the same id afterwards.
                    signalStore.createEcgWaveform(
                        waveformId,
                        recordId.toString(),
                        examWaveform.startTime,
                        examWaveform.samplingFrequency,
                        examWaveform.leads.size
                    )

                    signalStore.insertEcgWaveformData(
                        waveformId,
                        numSamples,
                        successfulSamples,
                        null
                    )
                }
            }

            // One failed waveform marks the whole record as an INTERNET_ISSUES error, although
            // waveforms that succeeded stay in the store.
            if (hasAnyWaveformFailed.value)
                downloadState.update {
                    SyncDownloadProgress.Error(
                        recordId,
                        SyncDownloadErrorCause.INTERNET_ISSUES,
                        IllegalStateException("Failed to download all waveform data for record $recordId")
                    )
                }
            else
                downloadState.update {
                    SyncDownloadProgress.Completed(recordId)
                }
        }
    }
}
