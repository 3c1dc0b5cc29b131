/*
 * Downloads an ECG analysis JSON file from object storage into a local cache and reports progress
 * through a per-id state flow registered with the base downloader. Each call starts a coroutine on
 * the shared scope. That coroutine first fetches the remote ETag and stops early if none comes
 * back, or if it equals the MD5 of the cached copy. Otherwise it streams the file into an
 * in-memory buffer. When the download finishes, the downloaded report replaces the cache only if
 * its lastModified is not older than the cached report's.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import io.ktor.http.Url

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
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.impl.downloadSyncFile
import vet.inpulse.core.client.cloudSync.impl.getETagFromHeader
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.utils.md5
import kotlin.uuid.Uuid

class TelemedicineObjectStorageEcgAnalysisDownloader(
    private val fileDownloader: FileDownloader,
    private val fileCache: EcgAnalysisFileCache,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.Io)
) : DataDownloader(scope) {

    /**
     * Unknown keys are ignored so that reports carrying extra fields still decode into EcgReport.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun downloadEcgAnalysis(id: Uuid, analysisUrl: String) {
        // The state starts as Preparing and is registered before the coroutine launches, so
        // observers can see this id at once.
        val downloadState = MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(id))
        updateDownloadState(id, downloadState)

        scope.launch {
            // getOrNull turns any failure of the header request into null, which is then reported
            // as NO_DATA_ON_SERVER.
            val remoteHash: String? = fileDownloader.getETagFromHeader(analysisUrl).getOrNull()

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

            // Skip the download when the cached file's MD5 matches the remote ETag
            if (localFile != null) {
                // peek reads through a copy, so the buffered source stays readable for the JSON
                // decoding further down.
                val localFileHash = localFile.peek().md5().hex()
                if (remoteHash == localFileHash) {
                    downloadState.update {
                        SyncDownloadProgress.AlreadyDownloaded(id)
                    }
                    return@launch
                }
            }

            val loadedJson = localFile?.peek()?.readUtf8()
            val loadedReport = loadedJson?.let {
                // A cached file that fails to parse yields null, which the check below treats as
                // lastModified 0.
                runCatching { json.decodeFromString<EcgReport>(it) }.getOrNull()
            }
            val output = Buffer()
            val result = fileDownloader
                .downloadSyncFile(id, Url(analysisUrl), output)
                .onEach { progress ->
                    downloadState.update { progress }
                }
                .waitForDownloadCompletion()

            if (result is SyncDownloadProgress.Completed || result is SyncDownloadProgress.AlreadyDownloaded) {
                val downloadedJson = output.peek().readUtf8()
                val downloadedReport = json.decodeFromString<EcgReport>(downloadedJson)
                // Only overwrite the cache when the downloaded report is not older than the cached one
                if (downloadedReport.lastModified >= (loadedReport?.lastModified ?: 0L)) {
                    // With a cached lastModified of 100, a download with 100 is saved, while one
                    // with 99 keeps the cache; peek leaves output itself unconsumed.
                    fileCache.saveEcgAnalysis(id, output.peek())
                }
            }
        }
    }
}
