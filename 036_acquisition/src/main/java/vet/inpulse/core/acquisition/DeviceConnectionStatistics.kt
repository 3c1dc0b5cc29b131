/*
 * Holds the optional channel and latency statistics of a device connection; both default to null.
 */
package vet.inpulse.core.acquisition

import vet.inpulse.miroza.core.io.engine.ChannelStatistics
import vet.inpulse.miroza.core.io.interactor.LatencyStatistics

data class DeviceConnectionStatistics(
    val channelStatistics: ChannelStatistics? = null,
    val latencyStatistics: LatencyStatistics? = null
)
