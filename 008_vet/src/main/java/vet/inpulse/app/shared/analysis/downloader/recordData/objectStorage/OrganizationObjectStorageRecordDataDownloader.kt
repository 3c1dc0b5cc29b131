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
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.impl.downloadSyncFileToPath
import vet.inpulse.core.client.cloudSync.impl.getETagFromHeader
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.utils.calculateMd5
import vet.inpulse.signalstore.SignalStore

/**
 * Downloads the data file of one of the organization's records into recordDataFolder, from the
 * data url stored with the record; the transfer is skipped when the local copy already matches
 * the remote ETag.
 */
class OrganizationObjectStorageRecordDataDownloader(
    private val recordDataFolder: Path,
    private val fileDownloader: FileDownloader,
    private val clientRepository: ClientDataRepository,
    private val fileSystem: FileSystem,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io),
) : DataDownloader(scope) {

    /**
     * Returns at once. The outcome is published only through the state registered for recordId.
     */
    fun downloadRecordData(recordId: Uuid) {
        val previous = currentDownloads.value[recordId]?.value
        // A download still running for this record is waited on, not started a second time.
        if (previous is SyncDownloadProgress.Preparing || previous is SyncDownloadProgress.Downloading) return
        // Registered before the coroutine starts, so observers see Preparing while the record is
        // looked up; every exit path below replaces it with a final state. Data already here keeps
        // its state while the remote copy is checked again, so the record's screens (which ask for
        // the data on every reload) don't see it vanish and reload once more.
        val downloadState = MutableStateFlow(
            previous?.takeIf { it is SyncDownloadProgress.Completed || it is SyncDownloadProgress.AlreadyDownloaded }
                ?: SyncDownloadProgress.Preparing(recordId)
        )
        updateDownloadState(recordId, downloadState)
        scope.launch {
            // Both database failures use DATABASE_ISSUES. A failed read keeps its exception, while
            // a missing record gets a new exception naming the id.
            val record = clientRepository.loadBaseRecordEntity(recordId).getOrElse { e ->
                downloadState.update {
                    SyncDownloadProgress.Error(recordId, SyncDownloadErrorCause.DATABASE_ISSUES, e)
                }
                return@launch
            } ?: run {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        recordId,
                        SyncDownloadErrorCause.DATABASE_ISSUES,
                        Exception("Record $recordId not found")
                    )
                }
                return@launch
            }
            val url = record.dataUrl
            // The file name comes from the record id alone, so every download of a record targets
            // the same path.
            val localFilePath = recordDataFolder / SignalStore.toStoreName(recordId)
            if (url.isNullOrBlank()) {
                // Data acquired here and not uploaded yet has no url: the local file is the data.
                if ((fileSystem.metadataOrNull(localFilePath)?.size ?: 0L) > 0L) {
                    downloadState.update { SyncDownloadProgress.AlreadyDownloaded(recordId) }
                    return@launch
                }
                downloadState.update {
                    SyncDownloadProgress.Error(
                        recordId,
                        SyncDownloadErrorCause.FILE_URL_NOT_FOUND,
                        Exception("Record $recordId has no data url")
                    )
                }
                return@launch
            }

            if (fileSystem.exists(localFilePath)) {
                // A missing ETag forces a fresh download instead of trusting the local file.
                val remoteHash = fileDownloader.getETagFromHeader(url).getOrNull()
                // The hex MD5 of the local file is compared as-is with the ETag. An ETag in any
                // other form never matches, so the file is downloaded again.
                val localFileHash = localFilePath.calculateMd5(fileSystem).hex()
                if (remoteHash != null && localFileHash == remoteHash) {
                    downloadState.update { SyncDownloadProgress.AlreadyDownloaded(recordId) }
                    return@launch
                }
            }
            // Each progress value, final ones included, replaces the state in turn. The last value
            // emitted is what observers are left with.
            fileDownloader.downloadSyncFileToPath(
                id = recordId,
                filePath = localFilePath,
                fileUrl = Url(url),
                fileSystem = fileSystem,
            ).collect { progress -> downloadState.update { progress } }
        }
    }
}
