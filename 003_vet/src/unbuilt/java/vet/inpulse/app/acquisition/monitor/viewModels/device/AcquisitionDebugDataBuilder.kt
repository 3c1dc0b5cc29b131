/*
 * Packs channel transfer rates, the measured sample rate and the per-channel lost-sample counts
 * into one AcquisitionDebugData value.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.miroza.core.io.engine.ChannelStatistics

internal class AcquisitionDebugDataBuilder {
    suspend operator fun invoke(
        stats: ChannelStatistics?,
        lostSamples: MonitorAcquisitionDeviceViewModel.LostSamplesData,
        actualFs: Float,
    ): AcquisitionDebugData =
        AcquisitionDebugData(
            bytesPerSecondTransmitted = stats?.recentBytesTransmittedPerSecond,
            bytesPerSecondReceived = stats?.recentBytesReceivedPerSecond,
            actualFs = actualFs,
            ecgLostSamples = lostSamples.ecg,
            ppgLostSamples = lostSamples.ppg,
            nibpLostSamples = lostSamples.nibp,
            capnoLostSamples = lostSamples.capno,
        )
}
