/*
 * Keeps a local file of PPG calibration parameters in step with a remote copy and answers
 * parameter lookups from it. Synchronizing compares the remote Last-Modified header with the local
 * file's modification time. It downloads into memory and writes the file only when the download
 * succeeds, then clears the in-memory cache. Lookups use the cache or decode the local file
 * lazily, and only a successful decode fills the cache.
 */
package vet.inpulse.core.client.cloud

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.client.cloudSync.impl.getLastModifiedFromHeader
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.cloud.downloadFile
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.coreLogModule

private typealias PpgParsMap = Map<DeviceType, Map<Int, PpgCalibrationParameters>>

class RemotePpgParametersSynchronizer(
    private val localFile: Path,
    private val fileDownloader: FileDownloader,
    private val remoteUrl: String,
    private val fileSystem: FileSystem = FileSystem.SYSTEM
) : PpgParametersProvider {
    private val logger: LoggerInterface = coreLogModule.getLogger(this::class)

    private var cachedPpgCalibrationParameters: PpgParsMap? = null

    // The parameters are published at remoteUrl.
    override suspend fun synchronize() = synchronize(remoteUrl)

    suspend fun synchronize(url: String) = withContext(Dispatchers.IO) {
        // If the header request fails or gives no timestamp, synchronization ends quietly and
        // leaves the local file and cache untouched.
        val remoteTimestamp = fileDownloader.getLastModifiedFromHeader(url).getOrNull() ?: return@withContext
        // A missing file counts as time 0, so any positive remote timestamp triggers a download.
        // Example: local 1000 ms and remote 2000 ms downloads, while equal values skip.
        val localLastModified = fileSystem.metadataOrNull(localFile)?.lastModifiedAtMillis ?: 0L
        if (localLastModified < remoteTimestamp.toEpochMilliseconds()) downloadAndSaveFile(url)
    }

    override suspend fun getPpgCalibrationParameters(
        deviceType: DeviceType, firmwareVersion: Int
    ): PpgCalibrationParameters? {
        // A null map is passed on when there is no file or decoding fails, and the shared lookup
        // then decides the result.
        val parametersMap = cachedPpgCalibrationParameters ?: decodeFromLocalFolder()
        return PpgParametersProvider.findPpgParametersForGivenDevice(deviceType, firmwareVersion, parametersMap)
    }

    private suspend fun downloadAndSaveFile(remoteUrl: String) {
        // Downloading into a memory buffer first means a failed download never truncates the
        // existing local file.
        val tempSource = Buffer()
        fileDownloader.downloadFile(remoteUrl, tempSource)
            .onSuccess {
                // The bytes go into the sink's own buffer, and closing it through use flushes them
                // to localFile, overwriting earlier contents.
                fileSystem.sink(localFile).buffer().use { sink -> tempSource.copyTo(sink.buffer) }
                // clear cache to ensure fetching fresh parameters
                cachedPpgCalibrationParameters = null
            }
            .onFailure { exp -> logger.w(exp) { "Failed to download ppg parameters from remote" } }
    }

    private fun decodeFromLocalFolder(): PpgParsMap? {
        val decoded = if (fileSystem.exists(localFile)) {
            try {
                PpgParametersProvider.decodeFromStream(fileSystem.source(localFile).buffer())
            } catch (e: Exception) {
                logger.e(e) { "Error while decoding PpgParameters from local file: $localFile" }
                null
            }
        } else {
            null
        }
        // A failed decode is not cached, so each later lookup tries the file again until one
        // decode succeeds.
        if (decoded != null) cachedPpgCalibrationParameters = decoded
        return decoded
    }
}
