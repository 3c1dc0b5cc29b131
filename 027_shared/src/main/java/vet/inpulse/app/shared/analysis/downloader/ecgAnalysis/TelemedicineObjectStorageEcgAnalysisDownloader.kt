/*
 * Keeps a local cached copy of an ECG analysis JSON file in step with the copy in remote object
 * storage. fetchRemoteLastModified and fetchRemoteEcgAnalysis are one-shot suspend queries that
 * return a Result. downloadEcgAnalysis instead launches work on the scope and reports progress
 * through a MutableStateFlow that it registers with the base class. That background path reads the
 * remote ETag and compares it with the MD5 of the cached file. It downloads only when there is no
 * cache or the hashes differ, and saves the download only if it is not older than the cached
 * report.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import okio.Buffer
import okio.BufferedSource
import okio.buffer
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.DataDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.impl.downloadSyncFile
import vet.inpulse.core.client.cloudSync.impl.getETagFromHeader
import vet.inpulse.core.client.cloudSync.impl.getLastModifiedFromHeader
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.utils.md5
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
class TelemedicineObjectStorageEcgAnalysisDownloader(
    private val fileDownloader: FileDownloader,
    private val fileCache: EcgAnalysisFileCache,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
) : DataDownloader(scope) {
    /**
     * ignoreUnknownKeys lets reports that carry extra fields still decode into EcgReport.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * rawJson is the exact downloaded text, kept next to its decoded form.
     */
    data class RemoteEcgAnalysis(
        val report: EcgReport,
        val rawJson: String
    )

    suspend fun fetchRemoteLastModified(analysisUrl: String): Result<Long> {
        /**
         * A failed header lookup stays a failure; a success is converted from an instant to epoch
         * milliseconds.
         */
        return fileDownloader.getLastModifiedFromHeader(analysisUrl).map { it.toEpochMilliseconds() }
    }

    suspend fun fetchRemoteEcgAnalysis(
        id: Uuid,
        analysisUrl: String
    ): Result<RemoteEcgAnalysis?> = runCatching {
        // The whole file is collected in memory before it is decoded.
        val sink = Buffer()
        when (val result = fileDownloader.downloadSyncFile(
            id = id,
            fileUrl = Url(analysisUrl),
            output = sink
        ).waitForDownloadCompletion()) {
            is SyncDownloadProgress.Completed, is SyncDownloadProgress.AlreadyDownloaded -> {
                // peek reads the text without consuming the buffer; a decode failure throws inside
                // runCatching and comes back as a failed Result.
                val raw = sink.peek().readUtf8()
                RemoteEcgAnalysis(
                    report = json.decodeFromString<EcgReport>(raw),
                    rawJson = raw
                )
            }
            is SyncDownloadProgress.Error -> {
                // No error for missing file
                if (result.cause == SyncDownloadErrorCause.NO_DATA_ON_SERVER) {
                    null
                } else {
                    // Any other error becomes a failed Result, with an IllegalStateException when
                    // the progress carries no error object.
                    throw result.error ?: IllegalStateException("Failed to download analysis $id")
                }
            }
            else -> null
        }
    }

    fun downloadEcgAnalysis(id: Uuid, analysisUrl: String) {
        // The flow is registered before launching, so observers see Preparing before any network
        // work starts.
        val downloadState = MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(id))
        updateDownloadState(id, downloadState)
        scope.launch {
            val remoteHash = fileDownloader.getETagFromHeader(analysisUrl).getOrNull()
            // A failed ETag lookup is treated like a missing remote file, so no download is
            // attempted.
            if (remoteHash == null) {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        id = id,
                        cause = SyncDownloadErrorCause.NO_DATA_ON_SERVER,
                        error = Exception("Ecg analysis not found for URL: $analysisUrl")
                    )
                }
                return@launch
            }
            val localFile = fileCache.loadEcgAnalysisSource(id)?.buffer()
            if (localFile != null) {
                // The remote ETag is the MD5 of the file, so a matching local copy needs no download
                val localFileHash = localFile.peek().md5().hex()
                if (remoteHash == localFileHash) {
                    // Closed here because the use() call further down is never reached on this
                    // path.
                    localFile.close()
                    downloadState.update {
                        SyncDownloadProgress.AlreadyDownloaded(id)
                    }
                    return@launch
                }
            }
            // Runs only on a hash mismatch, and use() closes the local source after reading.
            // A cached file that is not a valid EcgReport counts as no cached copy.
            val loadedJson = localFile?.use(BufferedSource::readUtf8)
            val loadedReport = loadedJson?.let { runCatching { json.decodeFromString<EcgReport>(it) }.getOrNull() }
            val output = Buffer()
            // onEach mirrors every progress value into downloadState as it arrives, and
            // waitForDownloadCompletion returns the final value.
            val downloadResult = fileDownloader.downloadSyncFile(
                id = id,
                fileUrl = Url(analysisUrl),
                output = output
            ).onEach { progress -> downloadState.value = progress }.waitForDownloadCompletion()
            if (downloadResult is SyncDownloadProgress.Completed || downloadResult is SyncDownloadProgress.AlreadyDownloaded) {
                val downloadedReport = json.decodeFromString<EcgReport>(output.peek().readUtf8())
                // Keep the cached analysis if it is newer than the downloaded one
                if (downloadedReport.lastModified >= (loadedReport?.lastModified ?: 0L)) {
                    // Ties favour the download. With no parseable cache the bound is 0, so a
                    // download with lastModified 150 is saved, while a cached report at 200 blocks
                    // it.
                    fileCache.saveEcgAnalysis(id, output.peek())
                }
            }
            // The final result is published even when the save was skipped, so observers still see
            // Completed; a download Error is passed through as is.
            downloadState.update { downloadResult }
        }
    }
}
