/*
 * Keeps a user's phrase bank file in step between local storage and object storage. Whether the
 * remote file exists is taken from a Last-Modified lookup. When both copies exist, the local MD5
 * hex is compared with the remote ETag, and then the modification times decide whether to upload
 * or download. Each successful download emits on onDownload. Every outcome, including thrown
 * exceptions, is returned as a PhraseBankSyncResult.
 */
package vet.inpulse.core.client.cloudSync.phaseBank

import io.ktor.http.Url

import java.io.IOException

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.last

import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer

import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.cloudSync.impl.getETagFromHeader
import vet.inpulse.core.client.cloudSync.impl.getLastModifiedFromHeader
import vet.inpulse.core.models.cloud.getUserPhraseBankInObjectStorage
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.cloud.downloadFile
import vet.inpulse.shared.utils.calculateMd5

class PhraseBankSynchronizerImpl(
    val dataFileUploader: DataFileUploaderApi,
    val fileDownloader: FileDownloader,
    val objectStorageUrl: Url,
    val fileSystem: FileSystem = FileSystem.SYSTEM,
) : PhraseBankSynchronizer {

    /**
     * With replay 0, collectors that subscribe later miss past downloads. The one-slot buffer lets
     * emit return without waiting on a slow collector for a single pending signal.
     */
    override val onDownload: MutableSharedFlow<Unit> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
    )

    override suspend fun synchronizeUserPhraseBank(
        userId: String,
        file: Path,
    ): PhraseBankSyncResult = try {
        val localFileExists = fileSystem.exists(file)
        val remoteFileUrl = objectStorageUrl / getUserPhraseBankInObjectStorage(userId)
        // Any failure of the header lookup, not only an absent object, becomes null here and
        // counts as no remote file.
        val remoteFileLastModified = fileDownloader.getLastModifiedFromHeader(remoteFileUrl)
            .map { it.toEpochMilliseconds() }
            .getOrNull()
        val remoteFileExists = remoteFileLastModified != null

        when {
            // Neither copy exists, so there is nothing to move.
            !localFileExists && !remoteFileExists -> PhraseBankSyncResult.Success.NoChanges
            localFileExists && !remoteFileExists ->
                uploadLocalFile(userId, file).fold(
                    onSuccess = { PhraseBankSyncResult.Success.Uploaded },
                    onFailure = { PhraseBankSyncResult.Failure.UploadingError(it) }
                )
            !localFileExists && remoteFileExists ->
                downloadRemoteFile(remoteFileUrl, file).fold(
                    onSuccess = {
                        onDownload.emit(Unit)
                        PhraseBankSyncResult.Success.Downloaded
                    },
                    onFailure = { PhraseBankSyncResult.Failure.DownloadingError(it) }
                )
            else -> {
                val localFileMetadata = fileSystem.metadata(file)
                val localFileHash = file.calculateMd5(fileSystem).hex()
                // A file system that reports no modification time makes the local copy count as
                // oldest (epoch 0).
                val localFileLastModified = localFileMetadata.lastModifiedAtMillis ?: 0L

                val remoteFileHash = fileDownloader.getETagFromHeader(
                    url = remoteFileUrl.toString(),
                )
                    .getOrNull()

                when {
                    // A null ETag never equals the hex string, so a missing ETag falls through to
                    // the timestamp comparison.
                    localFileHash == remoteFileHash ->
                        PhraseBankSyncResult.Success.NoChanges
                    // Ties favour the local copy: with local 1000 ms and remote 1000 ms, the file
                    // is uploaded.
                    localFileLastModified >= (remoteFileLastModified ?: 0L) ->
                        uploadLocalFile(userId, file).fold(
                            onSuccess = {
                                PhraseBankSyncResult.Success.Uploaded
                            },
                            onFailure = { exception -> PhraseBankSyncResult.Failure.UploadingError(exception) }
                        )
                    else -> // remote is newer
                        downloadRemoteFile(remoteFileUrl, file).fold(
                            onSuccess = {
                                onDownload.emit(Unit)
                                PhraseBankSyncResult.Success.Downloaded
                            },
                            onFailure = { exception -> PhraseBankSyncResult.Failure.DownloadingError(exception) }
                        )
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions thrown outside the helpers are split into IOError for I/O problems and
        // OtherError for everything else.
        if (e is IOException) {
            PhraseBankSyncResult.Failure.IOError(e)
        }
        else {
            PhraseBankSyncResult.Failure.OtherError(e)
        }
    }

    private suspend fun downloadRemoteFile(
        url: Url,
        file: Path
    ): Result<Unit> {
        return try {
            // The whole download is held in memory first, so the local file is opened for writing,
            // and truncated, only after the download has succeeded.
            val tempSource = Buffer()

            fileDownloader.downloadFile(
                url = url.toString(),
                output = tempSource
            ).onFailure {
                // Throwing here carries the original cause to the catch below, which turns it into
                // a failed Result.
                throw IOException("Failed to download remote phrase bank file: $url", it)
            }

            // use closes the sink, which flushes the buffered bytes to the file.
            fileSystem.sink(file).buffer().use { sink ->
                tempSource.copyTo(sink.buffer)
            }

            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    private suspend fun uploadLocalFile(
        userId: String,
        file: Path,
    ): Result<Unit> {
        return try {
            // peek gives a source over the same bytes without consuming the underlying buffered
            // source.
            val source = fileSystem.source(file).buffer().peek()
            val metadata = fileSystem.metadataOrNull(file)

            // last() suspends until the progress flow completes and keeps only its final value. An
            // empty flow throws, and that is caught below.
            val uploadResult = dataFileUploader.uploadPhraseBankFile(
                userId = userId,
                source = source,
                size = metadata?.size,
                md5 = file.calculateMd5(fileSystem),
            )
                .last()

            // Any final state other than Completed is reported as a failure that includes the
            // state.
            if (uploadResult !is UploadProgress.Completed) {
                throw Exception("Upload failed: $uploadResult")
            }

            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
