/*
 * Simulates a firmware source without any network or disk work, for UI tests. The download flow
 * emits NotStarted, then 1000 Downloading steps spread over timeToDownload, then Completed, and
 * never writes firmwareFile. The cache lookup always misses. Latest-info lookups answer from
 * firmwareInfos or build a default entry.
 */
package test.ui.device

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import okio.Path
import vet.inpulse.core.client.shared.cloud.CloudFirmwareInfo
import vet.inpulse.core.client.shared.cloud.FirmwareGetter
import vet.inpulse.shared.cloud.DownloadProgress

class FakeFirmwareGetter(
    val timeToDownload: Duration = 5.seconds,
    val firmwareInfos: Map<Byte, CloudFirmwareInfo> = mapOf(),
) : FirmwareGetter {
    /**
     * Starts false, and the setter updates this same flow, so collectors of getUseBetaChannel see
     * each change.
     */
    private val useBetaChannel = MutableStateFlow(false)
    override fun getUseBetaChannel() = useBetaChannel
    override fun setUseBetaChannel(useBeta: Boolean) = getUseBetaChannel().update { useBeta }

    override fun download(
        info: CloudFirmwareInfo,
        firmwareFile: Path,
    ): Flow<DownloadProgress> = flow<DownloadProgress> {
        emit(DownloadProgress.NotStarted)
        // With the default 5 seconds, each step waits 5000 / 1000 = 5 ms. Any duration under 1000
        // ms gives zero delay.
        val total = 1000L
        var progress = 0L
        while (progress < total) {
            progress += 1
            emit(DownloadProgress.Downloading(progress, total))
            // Spread the whole download time evenly over all steps
            delay(timeToDownload.inWholeMilliseconds / total)
        }
        emit(DownloadProgress.Completed)
    }

    override fun getCachedFirmwareFileOrNull(info: CloudFirmwareInfo): Path? = null

    /**
     * An unknown hwByte gets a version-1 default that carries the requested byte.
     */
    override suspend fun getLatestFirmwareInfo(
        hwByte: Byte
    ) = firmwareInfos[hwByte] ?: CloudFirmwareInfo(
        hwType = "DEVICE", hwByte = hwByte,
        version = 1, path = "some/random/path/"
    )

}
