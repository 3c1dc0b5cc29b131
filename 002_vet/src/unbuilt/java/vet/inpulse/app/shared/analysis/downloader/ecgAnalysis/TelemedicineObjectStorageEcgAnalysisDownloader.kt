/*
 * Downloads an ECG analysis report into the local file cache and reports progress through a per-id
 * state flow handed to the base downloader. The work runs in a coroutine. It first reads the
 * remote ETag and stops early when that matches the MD5 of the cached copy. Otherwise it downloads
 * the file into memory and decodes it as an EcgReport. The download is saved only when its
 * lastModified is not older than that of the cached report.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import io.ktor.http.Url
import kotlin.io.use
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okio.Buffer
import okio.buffer
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.DataDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.impl.downloadSyncFile
import vet.inpulse.core.client.cloudSync.impl.getETagFromHeader
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.utils.md5

class TelemedicineObjectStorageEcgAnalysisDownloader(
    private val fileDownloader: FileDownloader,
    private val fileCache: EcgAnalysisFileCache,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.Io),
) : DataDownloader(scope) {
    fun downloadEcgAnalysis(id: Uuid, analysisUrl: String) {
        val downloadState = MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(id))
        // The flow is handed over before the coroutine starts, so the id has a Preparing state
        // before any network call.
        updateDownloadState(id, downloadState)

        scope.launch {
            // A failed ETag request is treated like a missing one: getOrNull turns it into null,
            // and the id ends in Error with NO_DATA_ON_SERVER.
            val remoteHash = getETagFromHeader(fileDownloader, analysisUrl)
                .getOrNull()

            if (remoteHash == null) {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        id,
                        SyncDownloadErrorCause.NO_DATA_ON_SERVER,
                        Exception("Ecg analysis not found for URL: $analysisUrl")
                    )
                }
                return@launch
            }

            val localFile = fileCache.loadEcgAnalysisSource(id)?.buffer()
            if (localFile != null) {
                // Create a hash of the local file to check against the remote hash
                val localFileHash = md5(localFile.peek()).hex()

                // If the local file hash does not match the remote hash,
                // the file is downloaded again
                if (remoteHash == localFileHash) {
                    // File is already downloaded and matches the remote hash
                    downloadState.update {
                        SyncDownloadProgress.AlreadyDownloaded(id)
                    }
                    // The source is closed here because this path returns before the use block
                    // that otherwise closes it.
                    localFile.close()
                    return@launch
                }
            }

            // decode local file; a cached file that is not a valid EcgReport counts as no local report
            val loadedReport = localFile?.use { it.readUtf8() }?.let { runCatching { json.decodeFromString(EcgReport.serializer(), it) }.getOrNull() }

            val output = Buffer()


            downloadSyncFile(fileDownloader, id, Url(analysisUrl), output)
                .onEach { progress -> downloadState.value = progress }
                .waitForDownloadCompletion()
                .let {
                    // AlreadyDownloaded is handled like Completed, so output is decoded in both
                    // cases; any other final state leaves the cache unchanged.
                    when (it) {
                        is SyncDownloadProgress.Completed,
                        is SyncDownloadProgress.AlreadyDownloaded,
                            -> {
                            // peek reads without consuming, so output still holds the full bytes
                            // for saving below.
                            val downloadedReport =
                                json.decodeFromString(EcgReport.serializer(), output.peek().readUtf8())

                            // Save the downloaded analysis unless the local one is newer
                            if (downloadedReport.lastModified >= (loadedReport?.lastModified ?: 0L)) {
                                // With no usable cached report the threshold is 0, so any download
                                // is saved; when both timestamps are equal, the downloaded copy
                                // replaces the cached one.
                                fileCache.saveEcgAnalysis(id, output.peek())
                            }
                        }

                        else -> {
                            // If download failed, do nothing
                            return@launch
                        }
                    }
                }
        }
    }


    /**
     * ignoreUnknownKeys lets reports that carry fields EcgReport lacks still decode instead of
     * throwing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
