/*
 * Downloads an ECG analysis JSON file for one report into a local folder, unless the local copy is
 * newer than the remote one. A per-report state flow is registered with the base downloader first.
 * A coroutine on the given scope then loads the report, checks its URL and compares timestamps,
 * opens a file sink and copies each progress value from the download into that flow. Each failure
 * ends the coroutine with an Error state tagged with a cause category.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import io.ktor.http.Url
import java.io.IOException
import kotlin.time.Instant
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
import vet.inpulse.core.client.cloudSync.impl.downloadSyncFile
import vet.inpulse.core.client.cloudSync.impl.getLastModifiedFromHeader
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.shared.cloud.FileDownloader

class OrganizationObjectStorageEcgAnalysisDownloader(
    private val ecgAnalysisFolder: Path,
    private val repo: ClientDataRepository,
    private val fileDownloader: FileDownloader,
    private val fileSystem: FileSystem,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
) : DataDownloader(scope) {

    /**
     * Returns at once; callers see the outcome only through the state registered under the report
     * id.
     */
    fun downloadEcgAnalysisIfRemoteIsNewer(ecgReportId: Uuid) {
        val downloadState = MutableStateFlow<SyncDownloadProgress>(SyncDownloadProgress.Preparing(id = ecgReportId))
        // Registered before launching, so observers can see Preparing before any repository or
        // network work starts.
        updateDownloadState(
            ecgReportId,
            downloadState
        )
        scope.launch {
            // A failed load and a successful load that returns null both end as DATABASE_ISSUES,
            // each with its own exception.
            val ecgReport = repo.loadEcgReportEntity(ecgReportId).getOrElse { e ->
                downloadState.update {
                    SyncDownloadProgress.Error(
                        ecgReportId,
                        SyncDownloadErrorCause.DATABASE_ISSUES,
                        e
                    )
                }
                return@launch
            } ?: run {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        ecgReportId,
                        SyncDownloadErrorCause.DATABASE_ISSUES,
                        Exception("Ecg report $ecgReportId not found")
                    )
                }
                return@launch
            }

            // The file name is the report id, so later downloads for the same report write to the
            // same path.
            val fileLocalPath = ecgAnalysisFolder / "$ecgReportId.json"
            val ecgAnalysisUrl = ecgReport.analysisUrl ?: run {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        ecgReportId,
                        SyncDownloadErrorCause.FILE_URL_NOT_FOUND,
                        Exception("Ecg report $ecgReportId has no url")
                    )
                }
                return@launch
            }

            val localFileMetadata = fileSystem.metadataOrNull(fileLocalPath)
            // With no local file the time is 0, so the check below never skips and the file is
            // downloaded.
            val localLastModifiedTime = localFileMetadata?.lastModifiedAtMillis ?: 0L

            // If reading the header fails, the remote time counts as epoch 0. An existing local
            // file with a positive time then counts as newer, and the download is skipped.
            val remoteFileLastModified = fileDownloader.getLastModifiedFromHeader(
                ecgAnalysisUrl
            ).getOrNull() ?: Instant.fromEpochMilliseconds(0)

            // The comparison is strict: local 1000 against remote 1000 still downloads again.
            if (localLastModifiedTime > remoteFileLastModified.toEpochMilliseconds()) {
                downloadState.update {
                    SyncDownloadProgress.AlreadyDownloaded(ecgReportId)
                }
                return@launch
            }

            // Only IOException is caught here; it becomes LOCAL_FILESYSTEM_ISSUES.
            val fileSink = try {
                fileSystem.sink(fileLocalPath)
            } catch (e: IOException) {
                downloadState.update {
                    SyncDownloadProgress.Error(
                        ecgReportId,
                        SyncDownloadErrorCause.LOCAL_FILESYSTEM_ISSUES,
                        e
                    )
                }
                return@launch
            }

            // Progress values are copied unchanged, so the final state is whatever the download
            // emits last.
            fileDownloader.downloadSyncFile(
                ecgReportId,
                Url(ecgAnalysisUrl),
                fileSink
            )
                .collect { downloadProgress ->
                    downloadState.update { downloadProgress }
                }
        }
    }

}
