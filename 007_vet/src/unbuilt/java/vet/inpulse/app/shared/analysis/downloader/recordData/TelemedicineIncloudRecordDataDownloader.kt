/*
 * Downloads a record's ECG waveforms from the Incloud API into a per-record SignalStore file,
 * exposing progress through a state flow. downloadRecordData publishes a Preparing state, then in
 * a background coroutine fetches exam info and opens the store. It downloads each waveform not yet
 * stored, fetching all its leads concurrently, and writes it. The flow ends as Completed, or as
 * Error if the exam info or any waveform failed.
 */
package vet.inpulse.app.shared.analysis.downloader.recordData

import kotlin.jvm.internal.Ref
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
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.signalstore.SignalStore

/**
 * The default scope uses a SupervisorJob, so one failed download coroutine does not cancel the
 * others in the same scope.
 */
class TelemedicineIncloudRecordDataDownloader(
    val api: IncloudApi,
    private val recordDataFolder: Path,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
) : DataDownloader(scope) {

    private var hasAnyWaveformFailed = MutableStateFlow(false)

    fun downloadRecordData(
        recordId: Uuid
    ) {
        // The flow is created and registered before launching, so observers can see Preparing
        // before any network work starts.
        val downloadState = MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(recordId))
        updateDownloadState(recordId, downloadState)
        scope.launch {
            val hasAnyWaveformFailed = MutableStateFlow(false)
            val apiResult = api.getExamInfoFromIncloudV1(recordId)

            // Any API error is reported as NO_DATA_ON_SERVER, and the store file is not opened.
            if(apiResult.isError) {
                downloadState.update {
                    SyncDownloadProgress.Error(recordId, SyncDownloadErrorCause.NO_DATA_ON_SERVER, null)
                }
                return@launch
            }
            val allExamInfo = apiResult.getOrThrow()
            // The store file is named after the record id and is closed by use before the final
            // state is set.
            SignalStore.open("$recordId.inpdat", recordDataFolder).use {signalStore->

                if(signalStore.listAllRecords().isEmpty()) {
                    // A record entry is inserted only when the store holds no records at all,
                    // which is the case for a newly created file.
                    signalStore.insertRecord(recordId.toString())
                }

                val localWaveforms = signalStore.listEcgWaveformsFromRecord(recordId.toString())
                // Waveforms already stored locally are skipped, so calling again downloads only
                // what is missing.
                val waveformsToDownload = allExamInfo.waveforms.filter { serverWaveform ->
                    localWaveforms.none {
                        it.id == serverWaveform.waveformId.toString()
                     }
                }
                // This counts one unit per lead; for example, waveforms with 3 and 2 leads give 5.
                val samplesToDownload = waveformsToDownload.sumOf { it.leads.size }
                val samplesDownloaded = Ref.IntRef()

                for(waveform in waveformsToDownload) {
                    val waveformId = waveform.waveformId.toString()
                    if(localWaveforms.any { it.id == waveformId }) continue

                    // Each lead is fetched in its own child coroutine, and every one shares the
                    // counter and the state flow. awaitAll returns results in lead order.
                    val leadsSamples = waveform.leads.map { lead ->
                        async{
                            downloadWaveformSamples(
                                waveform,
                                lead,
                                samplesDownloaded,
                                downloadState,
                                recordId,
                                samplesToDownload
                            )
                        }
                    }.awaitAll()
                    val goodLeadsSamples = leadsSamples.filterNotNull()
                    // A null result for any lead drops the whole waveform and marks the download
                    // as failed.
                    if(goodLeadsSamples.size != waveform.leads.size) {
                        hasAnyWaveformFailed.update { true }
                        continue
                    }
                    // Leads may differ in length; only the common sample count is stored
                    val minNumSamples = goodLeadsSamples.minOf { it.size }

                    downloadState.update {
                        SyncDownloadProgress.Downloading(recordId, DownloadProgress.Completed)
                    }

                    signalStore.createEcgWaveform(
                        waveformId,
                        recordId.toString(),
                        waveform.startTime,
                        waveform.samplingFrequency,
                        waveform.leads.size
                    )
                    // With leads of 1000, 998 and 1000 samples, 998 samples per lead are written.
                    signalStore.insertEcgWaveformData(waveformId, minNumSamples, goodLeadsSamples, null)
                }
            }
            // The flag belongs to this download only, so it ends in Error only when one of its own
            // waveforms failed.
            if(hasAnyWaveformFailed.value) {
                downloadState.update {
                    // Any waveform failure is reported as INTERNET_ISSUES, even though the
                    // waveforms that succeeded stay stored.
                    SyncDownloadProgress.Error(recordId, SyncDownloadErrorCause.INTERNET_ISSUES, IllegalStateException("Failed to download all waveform data for record $recordId"))
                }
            } else {
                downloadState.update { SyncDownloadProgress.Completed(recordId) }
            }
        }
    }

}
