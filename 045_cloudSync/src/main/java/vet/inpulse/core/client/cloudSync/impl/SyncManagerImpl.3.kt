package vet.inpulse.core.client.cloudSync.impl

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.database.synchronization.RecordToUpload
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.calculateMd5
import vet.inpulse.signalstore.SignalStore

class SyncManagerImpl(
    private val dataSyncApi: DataSyncApi,
    private val fileDownloader: FileDownloader,
    private val recordDataFolder: Path,
    private val fileSystem: FileSystem,
    private val logger: LoggerInterface,
) : SyncManager, KoinComponent {
    // Uploads a record's data file unless the remote copy is already current,
    // and stores the upload result or error in the database.
    private suspend fun uploadRecordDataFile(entity: RecordToUpload, repo: SyncDBConnector): UploadResult =
        try {
            val localFilePath = recordDataFolder.resolve(SignalStore.toStoreName(entity.id))
            logger.v { "Org: ${repo.orgId} - Uploading record data file: $localFilePath (entity ${entity.id})" }

            // With no local data file there is nothing to send, so this counts as not needed
            // rather than as an error.
            val localDataFileMetaData = fileSystem.metadataOrNull(localFilePath) ?: return UploadResult.UploadNotNeeded
            val localDataHash = localFilePath.calculateMd5(fileSystem)
            // A missing dataUrl or a failed header request yields null, which forces an upload
            // instead of failing.
            val remoteHeaders = entity.dataUrl?.let { fileDownloader.getRemoteHeaders(it) }?.getOrNull()

            if (remoteHeaders != null) {
                val currentETag = remoteHeaders.getETagFromHeadersOrNull()
                val currentLastModified = remoteHeaders.getLastModifiedFromHeaders().getOrNull()?.toEpochMilliseconds()
                val fileModified = localDataFileMetaData.lastModifiedAtMillis

                // The upload is skipped when the remote ETag equals the local MD5 in hex, or when
                // the remote copy was modified later than the local file. A missing ETag or
                // timestamp only disables its own check.
                if (currentETag != null && currentETag == localDataHash.hex()
                    || currentLastModified != null && fileModified != null && currentLastModified > fileModified
                ) {
                    return UploadResult.UploadNotNeeded
                }
            }

            dataSyncApi.uploadRecordData(
                orgId = repo.orgId,
                recordId = entity.id,
                data = fileSystem.source(localFilePath),
                dataSize = localDataFileMetaData.size,
                dataHash = localDataHash,
            ).onEach {
                logger.v { "Org: ${repo.orgId} - Uploading record data (${entity}.id): $it" }
            }.last().let { uploadProgress ->
                when (uploadProgress) {
                    is UploadProgress.Completed -> {
                        repo.updateRecord(
                            recordId = entity.id,
                            dataUrl = uploadProgress.url,
                            dataETag = uploadProgress.hash,
                            dataUploadTimestamp = uploadProgress.timestamp,
                        ).getOrThrow()
                        UploadResult.Success(uploadProgress)
                    }

                    is UploadProgress.Failed -> {
                        repo.updateRecordSyncError(
                            recordId = entity.id,
                            error = uploadProgress.error.message ?: "failed to upload record data",
                            lastModified = entity.lastModified
                        ).getOrThrow()
                        // The error is stored first and then rethrown, so the catch logs it and
                        // returns Failed.
                        throw uploadProgress.error
                    }

                    else -> error("Org: ${repo.orgId} - Unexpected final upload progress (record ${entity.id}): $uploadProgress")
                }
            }
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, so it is rethrown instead of being turned
            // into a Failed result; the catch below would otherwise swallow it.
            if (e is CancellationException) {
                throw e
            }
            logger.w(e) { "Org: ${repo.orgId} - Failed to upload record data (record ${entity.id})" }
            UploadResult.Failed(e)
        }
}
