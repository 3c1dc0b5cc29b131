/*
 * Packs channel statistics, the lost-sample count and the measured sampling rate into
 * AcquisitionDebugData. When stats is null, both byte rates become null while lostSamples still
 * passes through.
 */
package vet.inpulse.app.acquisition.ecg.viewModels.device

internal class DebugDataMapper {
    suspend operator fun invoke(
        stats: vet.inpulse.miroza.core.io.engine.ChannelStatistics?,
        lostSamples: Int,
        actualFs: kotlin.Float?
    ) = vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData(
        bytesTransmitted = stats?.recentBytesTransmittedPerSecond,
        bytesReceived = stats?.recentBytesReceivedPerSecond,
        actualFs = actualFs,
        lostSamples = lostSamples,
    )
}
