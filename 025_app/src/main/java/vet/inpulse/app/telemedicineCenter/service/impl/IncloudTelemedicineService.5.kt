package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.TelemedicineObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.signalstore.SignalStore
import kotlin.uuid.Uuid

/**
 * Keeps each cached ECG analysis in step with its remote copy, and checks that record signal data
 * under recordDataFolder can be read.
 */
internal class IncloudTelemedicineService(
    private val incloudEcgAnalysisDownloader: TelemedicineObjectStorageEcgAnalysisDownloader,
    private val fileCache: EcgAnalysisFileCache,
    private val recordDataFolder: Path,
    private val fileSystem: FileSystem,
    private val logger: LoggerInterface,
    private val json: Json,
) : TelemedicineService,
    KoinComponent {

    /**
     * Reconciles the locally cached analysis with the remote copy.
     *
     * Compares the remote `Last-Modified` of [IncloudTelemedicineReportRequestDTO.analysisUrl] with the
     * cached [vet.inpulse.core.models.model.EcgReport.lastModified]. Only when the remote copy is newer
     * do we fetch the body and refresh the cache.
     *
     * Returns [AnalysisSourceResolution.Fail] only when a *newer* remote copy could not be obtained.
     * A failed *check* (or a missing `Last-Modified`) does not fail the open; we only download when we
     * KNOW the remote copy is newer.
     */
    private suspend fun resolveAnalysisSource(
        dto: IncloudTelemedicineReportRequestDTO
    ): AnalysisSourceResolution {
        val analysisUrl = dto.analysisUrl
        // Nothing remote to reconcile against: open the locally cached copy.
        if (analysisUrl.isNullOrBlank()) return AnalysisSourceResolution.Proceed

        val localJson = fileCache.loadEcgAnalysisJson(dto.id)
        val localLastModified = localJson?.let {
            // A cached entry that fails to decode as EcgReport gives null here. If the remote
            // timestamp is known, that triggers a refresh, the same as having no cache.
            runCatching { json.decodeFromString<EcgReport>(it).lastModified }.getOrNull()
        }

        // A failed request and a missing header both become null and are handled the same way
        // below.
        val remoteLastModified = incloudEcgAnalysisDownloader
            .fetchRemoteLastModified(analysisUrl)
            .getOrNull()

        // Tolerance example: with a local value of 10_000, the cache is kept for remote values up
        // to 11_000 and refreshed from 11_001 on.
        when {
            // Couldn't check: fall back to whatever is cached.
            remoteLastModified == null -> {
                if (localJson != null) {
                    logger.d {
                        "Remote analysis Last-Modified unavailable for ${dto.id}; opening local copy."
                    }
                    return AnalysisSourceResolution.Proceed
                }
                // No local copy and no remote timestamp: open anyway.
                logger.d {
                    "Remote analysis Last-Modified unavailable for ${dto.id} and no local copy."
                }
                return AnalysisSourceResolution.Proceed
            }
            // Remote isn't newer than what we have (within a 1 s tolerance): keep the cache.
            localLastModified != null &&
                remoteLastModified <= localLastModified + 1_000L -> return AnalysisSourceResolution.Proceed
            else -> Unit // remote is newer (or we have no local copy) — refresh below
        }

        val remote = incloudEcgAnalysisDownloader
            .fetchRemoteEcgAnalysis(dto.id, analysisUrl)
            .getOrNull()
        if (remote == null) {
            // A newer remote copy is needed but couldn't be fetched.
            return AnalysisSourceResolution.Fail(StartAnalysisResult.Failed.FailedToDownloadAnalysis)
        }

        // The raw body is stored as received, not re-encoded from a decoded report.
        val buffer = okio.Buffer().apply { writeUtf8(remote.rawJson) }
        fileCache.saveEcgAnalysis(dto.id, buffer)
        return AnalysisSourceResolution.Proceed
    }

    /**
     * Returns true when the record's signal store exists on disk, can be opened as a temporary handle
     * and holds at least one ECG waveform. Any exception while checking counts as not readable.
     */
    private suspend fun isRecordDataReadableLocally(recordId: Uuid): Boolean {
        return try {
            val storeName = SignalStore.toStoreName(recordId)
            // A missing store returns false without trying to open it.
            if (!fileSystem.exists(recordDataFolder.resolve(storeName))) return false
            // use closes the temporary handle even if listing the waveforms throws.
            SignalStore.openAsTemp(storeName, recordDataFolder).use { store ->
                store.listEcgWaveformsFromRecord(recordId.toString()).isNotEmpty()
            }
        } catch (exception: Exception) {
            logger.d { "Local record data not readable for record $recordId: ${exception.message}" }
            false
        }
    }

}
