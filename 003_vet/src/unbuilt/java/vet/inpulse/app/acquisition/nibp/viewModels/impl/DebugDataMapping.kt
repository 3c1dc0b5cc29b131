/*
 * Builds AcquisitionDebugData from the channel statistics and the lost-sample count. When stats is
 * null, both byte-rate fields are null.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.miroza.core.io.engine.ChannelStatistics

private suspend fun debugDataMapping(
    stats: ChannelStatistics?,
    lostSamples: Int
) = AcquisitionDebugData(
    bytesTransmittedPerSecond = stats?.recentBytesTransmittedPerSecond,
    bytesReceivedPerSecond = stats?.recentBytesReceivedPerSecond,
    null,
    lostSamples = lostSamples
)
