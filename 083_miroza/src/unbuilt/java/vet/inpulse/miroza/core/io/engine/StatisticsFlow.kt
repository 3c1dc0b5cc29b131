/*
 * Turns each time mark from a source flow into a ChannelStatistics snapshot built from the
 * engine's ioOperator byte totals. All state carried between ticks sits in Ref holders and arrays
 * passed to the constructor, so it outlives any one collection. That state covers the previous
 * mark and totals, the two delta windows with their index, and the multiplier. Each tick takes
 * byte deltas, stores them in circular windows, scales the newest delta to a per-second rate
 * capped by the window sum, then emits.
 */
package vet.inpulse.miroza.core.io.engine

import kotlin.jvm.internal.Ref
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource
import kotlin.time.TimeSource.Monotonic.ValueTimeMark
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StatisticsFlow(
    private val source: Flow<ComparableTimeMark>,
    private val lastT: Ref.ObjectRef<ValueTimeMark>,
    private val engine: ThreadedCommunicationEngine,
    private val lastBytesReceived: Ref.LongRef,
    private val lastBytesTransmitted: Ref.LongRef,
    private val receivedWindow: LongArray,
    private val windowIndex: Ref.IntRef,
    private val transmittedWindow: LongArray,
    private val windowSize: Int,
    private val perSecondMultiplier: Ref.DoubleRef,
    private val initialMark: ValueTimeMark,
    private val startTime: Long,
): Flow<ChannelStatistics> {
    /**
     * Every collection wraps the downstream in a new Collector but reads and writes the same
     * shared state, which is not reset when collection starts.
     */
    override suspend fun collect(collector: FlowCollector<ChannelStatistics>) {
        source.collect(Collector(collector))
    }

    private inner class Collector(
        private val downstream: FlowCollector<ChannelStatistics>,
    ): FlowCollector<ComparableTimeMark> {
        override suspend fun emit(value: ComparableTimeMark) {
            // Measures the time since the previous tick; the mark is reset at once, so time spent
            // in the downstream emit counts toward the next interval.
            val elapsed = lastT.element.elapsedNow().inWholeMilliseconds
            lastT.element = TimeSource.Monotonic.markNow()

            val received = engine.ioOperator.totalBytesRead
            val transmitted = engine.ioOperator.totalBytesWritten

            val receivedDuringLastInterval = received - lastBytesReceived.element
            val transmittedDuringLastInterval = transmitted - lastBytesTransmitted.element

            receivedWindow[windowIndex.element] = receivedDuringLastInterval
            transmittedWindow[windowIndex.element] = transmittedDuringLastInterval
            // The index wraps, for example windowSize 4 gives 0,1,2,3,0, so each sum covers the
            // latest windowSize deltas.
            windowIndex.element = (windowIndex.element + 1) % windowSize

            val receivedInLastSecond = receivedWindow.sum()
            val transmittedInLastSecond = transmittedWindow.sum()

            // Since we poll at intervals that may not be on-the-second, normalise value to one second
            perSecondMultiplier.element = 1000.0 / elapsed

            lastBytesReceived.element = received
            lastBytesTransmitted.element = transmitted

            // Example: 500 bytes over 250 ms gives a multiplier of 4.0 and 2000 bytes per second,
            // but a window sum of 1200 caps it at 1200; an elapsed of 0 with a nonzero delta makes
            // the product infinite, leaving only the cap.
            val recentBytesReceivedPerSecond = (receivedDuringLastInterval * perSecondMultiplier.element).toLong()
                .coerceAtMost(receivedInLastSecond)
            val recentBytesTransmittedPerSecond = (transmittedDuringLastInterval * perSecondMultiplier.element).toLong()
                .coerceAtMost(transmittedInLastSecond)
            val totalTime = initialMark.elapsedNow()

            val statistics = ChannelStatistics(
                totalBytesReceived = received,
                totalBytesTransmitted = transmitted,
                recentBytesReceivedPerSecond = recentBytesReceivedPerSecond,
                recentBytesTransmittedPerSecond = recentBytesTransmittedPerSecond,
                channelStartTime = startTime,
                activeDuration = totalTime,
            )

            downstream.emit(statistics)
        }
    }
}
