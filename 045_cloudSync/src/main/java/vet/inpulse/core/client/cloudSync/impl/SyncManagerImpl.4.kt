package vet.inpulse.core.client.cloudSync.impl

import androidx.compose.runtime.internal.StabilityInferred
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlin.time.Instant
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.client.persistence.implementation.getAnalysisPath
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.calculateMd5

@StabilityInferred(parameters = 0)
internal class SyncManagerImpl(
    private val syncDbConnectorFactory: SyncDBConnectorFactory,
    private val logger: LoggerInterface,
    private val dataSyncApi: DataSyncApi,
    private val ecgAnalysisFolder: Path,
    private val caseSerializationUtils: CaseSerializationUtils,
    private val fileDownloader: FileDownloader,
    private val reportArchiver: ReportArchiver,
    private val fileSystem: FileSystem,
    private val archiveExtractor: ArchiveExtractor,
) : SyncManager,
	KoinComponent {

	private suspend fun uploadEcgAnalysisIfRequired(
        report: EcgReportEntity,
        repo: SyncDBConnector
    ): UploadResult {
		try {
			val reportId = report.id
			// A report without an examId can't be uploaded, so it is reported as Failed rather
			// than skipped.
			val examId = report.examId
				?: error("report $reportId has no examId")
			val localAnalysisPath = getAnalysisPath(ecgAnalysisFolder, reportId)

			// A missing local analysis file, or one with no modification time, means there is
			// nothing to compare or send.
			val localFileMetadata = fileSystem.metadataOrNull(localAnalysisPath)
				?: return UploadResult.UploadNotNeeded
			val lastModifiedMillis = localFileMetadata.lastModifiedAtMillis
				?: return UploadResult.UploadNotNeeded
			val localTimestamp = Instant.fromEpochMilliseconds(lastModifiedMillis)

			// Upload when there is no remote copy, its timestamp is unknown, or the local file is newer
			val needToUpload = report.analysisUrl?.let { url ->
				val remoteModificationTime = fileDownloader.getLastModifiedFromHeader(url)
					.onFailure { e ->
						logger.e(e) {
							"Org: ${repo.orgId} - Failed to get remote timestamp for analysis " +
								"$url (report $reportId)"
						}
					}
					.getOrNull()
				// A remote timestamp that can't be read counts as stale, so a failed header lookup
				// leads to an upload rather than a skip.
				remoteModificationTime?.let { localTimestamp > it } ?: true
			} ?: true

			if (needToUpload) {
				// The byte count comes from the metadata read earlier, so a file changed after
				// that read may not match the size or MD5 sent.
				val uploadProgress = dataSyncApi.uploadOrgEcgAnalysis(
					orgId = repo.orgId,
					caseId = examId,
					reportId = reportId,
					source = fileSystem.source(localAnalysisPath),
					bytes = localFileMetadata.size,
					md5hash = calculateMd5(localAnalysisPath, fileSystem),
				).onEach { progress ->
					logger.v {
						"Org: ${repo.orgId} - Uploading EcgAnalysis (report $reportId): $progress"
					}
				}.last()

				// Only the last progress item decides the result; a flow ending in any state other
				// than Completed or Failed counts as a failure.
				when (uploadProgress) {
					is UploadProgress.Completed -> return UploadResult.Success(uploadProgress)
					is UploadProgress.Failed -> throw uploadProgress.error
					else -> error("Org: ${repo.orgId} - Unexpected final upload progress: $uploadProgress")
				}
			} else {
				return UploadResult.UploadNotNeeded
			}
		} catch (e: Exception) {
			// Cancellation is rethrown so the coroutine still cancels; any other exception becomes
			// UploadResult.Failed instead of reaching the caller.
			if (e is CancellationException) {
                throw e
            }
			logger.d {
				"Org: ${repo.orgId} - Failed to upload EcgAnalysis (report ${report.id}):" +
					" ${e.message}"
			}
			return UploadResult.Failed(e)
		}
	}

}
