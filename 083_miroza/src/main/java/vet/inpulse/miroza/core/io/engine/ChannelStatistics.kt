/*
 * Immutable snapshot of a channel's byte counters and timing, with whole-session throughput
 * derived from the totals on demand.
 */
package vet.inpulse.miroza.core.io.engine

import kotlin.time.Duration

data class ChannelStatistics(
    val totalBytesReceived: Long,
    val totalBytesTransmitted: Long,
    val recentBytesReceivedPerSecond: Long,
    val recentBytesTransmittedPerSecond: Long,
    val startTime: Long,
    val totalTime: Duration,
) {
    /**
     * Scales bytes per millisecond to per second, e.g. 5000 bytes over 2500 ms gives 2000.0.
     */
    val totalBytesReceivedPerSecond: Double
        get() = (1000.0 * totalBytesReceived) / totalTime.inWholeMilliseconds

    val totalBytesTransmittedPerSecond: Double
        get() = (1000.0 * totalBytesTransmitted) / totalTime.inWholeMilliseconds
}
