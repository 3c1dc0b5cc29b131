/*
 * Fetches a record's data file into a local folder, exposing progress as a per-record state flow.
 * Each call registers a Preparing state. Then, in a coroutine, it skips the download when the
 * existing local file's MD5 hex equals the remote ETag, and otherwise streams download progress
 * into that state.
 */
package vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage

import io.ktor.http.Url
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.DataDownloader
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.impl.downloadSyncFileToPath
import vet.inpulse.core.client.cloudSync.impl.getETagFromHeader
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.utils.calculateMd5
import vet.inpulse.signalstore.SignalStore

/**
 * The default scope uses a SupervisorJob, so one failed download does not cancel sibling
 * downloads.
 */
class TelemedicineObjectStorageRecordDataDownloader(
    private val fileDownloader: FileDownloader,
    private val recordDataFolder: Path,
    private val fileSystem: FileSystem,
    scope: CoroutineScope =
        CoroutineScope(
            context = SupervisorJob() + AppDispatchers.io
        ),
) : DataDownloader(scope) {

    fun downloadRecordData(
        recordId: Uuid,
        url: String,
    ) {
        val downloadState =
            MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(recordId))
        // The state is registered before the coroutine launches, so observers see Preparing before
        // any network work starts.
        updateDownloadState(recordId, downloadState)
        scope.launch {
            // The file name depends only on recordId, so repeated calls for one record target the
            // same file and can hit the skip check.
            val localFilePath = recordDataFolder / SignalStore.toStoreName(recordId)
            if (fileSystem.exists(localFilePath)) {
                // A failed ETag lookup gives null, which forces a fresh download.
                val remoteHash = fileDownloader.getETagFromHeader(url).getOrNull()
                val localFileHash = localFilePath.calculateMd5(fileSystem).hex()
                if (remoteHash != null && localFileHash == remoteHash) {
                    downloadState.update {
                        SyncDownloadProgress.AlreadyDownloaded(recordId)
                    }
                    return@launch
                }
            }
            // Each emitted progress value replaces the whole state.
            fileDownloader.downloadSyncFileToPath(
                id = recordId,
                filePath = localFilePath,
                fileUrl = Url(url),
                fileSystem = fileSystem,
            ).collect { downloadState.update { _ -> it } }
        }
    }
}
