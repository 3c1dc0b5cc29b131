/*
 * Downloads one ECG analysis file into memory and caches it by id. It also publishes the
 * download's progress as a state flow. downloadEcgAnalysis builds that flow and hands it to
 * updateDownloadState first. Then either a null URL ends it at once with an error, or a coroutine
 * on the injected scope streams the file into an okio Buffer while mirroring each progress state.
 * The buffer is saved to fileCache only when the final result is Completed or AlreadyDownloaded.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import io.ktor.http.Url
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Buffer
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.DataDownloader
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.impl.downloadSyncFile
import vet.inpulse.shared.cloud.FileDownloader

class TelemedicineObjectStorageEcgAnalysisDownloader(
    private val fileDownloader: FileDownloader,
    private val fileCache: EcgAnalysisFileCache,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
) : DataDownloader (scope = scope) {
    fun downloadEcgAnalysis(id: Uuid, analysisUrl: String?) {
        val downloadState = MutableStateFlow<SyncDownloadProgress>(
            SyncDownloadProgress.Preparing(id = id)
        )
        // The flow is handed over before the null check, so the FILE_URL_NOT_FOUND error set below
        // goes into the same flow the caller already received.
        updateDownloadState(id, downloadState)
        if (analysisUrl == null) {
            downloadState.update {
                SyncDownloadProgress.Error(
                    id = id,
                    cause = SyncDownloadErrorCause.FILE_URL_NOT_FOUND,
                    exception = Exception("Ecg analysis URL is null")
                )
            }
            return
        }
        // The call returns right after launching. Progress and caching happen asynchronously on
        // the scope, and with the default SupervisorJob a failing download does not cancel sibling
        // downloads.
        scope.launch {
            val buffer = Buffer()
            // The buffer is the destination sink. Every progress state emitted by downloadSyncFile
            // replaces downloadState's value as the flow is collected.
            val downloadFlow = fileDownloader.downloadSyncFile(
                id = id,
                fileUrl = Url(analysisUrl),
                destinationSink = buffer,
            ).onEach { state ->
                downloadState.update { state }
            }

            val result = downloadFlow.waitForDownloadCompletion()
            if (result is SyncDownloadProgress.Completed || result is SyncDownloadProgress.AlreadyDownloaded) {
                // Any other result, such as an error, leaves the cache untouched. peek() reads the
                // buffered bytes without consuming them from the buffer.
                fileCache.saveEcgAnalysis(id, buffer.peek())
            }

        }
    }
}
