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

    fun downloadRecordData(recordId: Uuid) {
        // Registered before the coroutine starts, so observers see Preparing while the record is
        // looked up; every exit path below replaces it with a final state.
        val downloadState =
            MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(recordId))
        updateDownloadState(recordId, downloadState)
        scope.launch {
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
            if (url.isNullOrBlank()) {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        recordId,
                        SyncDownloadErrorCause.FILE_URL_NOT_FOUND,
                        Exception("Record $recordId has no data url")
                    )
                }
                return@launch
            }

            val localFilePath = recordDataFolder / SignalStore.toStoreName(recordId)
            if (fileSystem.exists(localFilePath)) {
                // A missing ETag forces a fresh download instead of trusting the local file.
                val remoteHash = fileDownloader.getETagFromHeader(url).getOrNull()
                val localFileHash = localFilePath.calculateMd5(fileSystem).hex()
                if (remoteHash != null && localFileHash == remoteHash) {
                    downloadState.update { SyncDownloadProgress.AlreadyDownloaded(recordId) }
                    return@launch
                }
            }
            fileDownloader.downloadSyncFileToPath(
                id = recordId,
                filePath = localFilePath,
                fileUrl = Url(url),
                fileSystem = fileSystem,
            ).collect { progress -> downloadState.update { progress } }
        }
    }
}
