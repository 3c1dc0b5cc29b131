package vet.inpulse.core.client.shared.cloud

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import okio.Path
import vet.inpulse.shared.cloud.DownloadProgress

/**
 * Finds and downloads device firmware releases; the beta channel, when chosen, offers releases not
 * yet published to everyone.
 */
interface FirmwareGetter {
    /**
     * Exposed as a StateFlow so observers see every channel change.
     */
    fun getUseBetaChannel(): StateFlow<Boolean>

    /**
     * The choice affects the following lookups of the latest release.
     */
    fun setUseBetaChannel(useBeta: Boolean)

    /**
     * Downloads the release into firmwareFile, reporting progress until Completed or Failed.
     */
    fun download(info: CloudFirmwareInfo, firmwareFile: Path): Flow<DownloadProgress>

    /**
     * The already downloaded binary of this release, or null when it must be downloaded.
     */
    fun getCachedFirmwareFileOrNull(info: CloudFirmwareInfo): Path?

    /**
     * The newest release for the hardware type on the current channel; throws when there is none.
     */
    suspend fun getLatestFirmwareInfo(hwByte: Byte): CloudFirmwareInfo
}
