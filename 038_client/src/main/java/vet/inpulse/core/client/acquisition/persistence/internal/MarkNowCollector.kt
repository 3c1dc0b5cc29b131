package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.ComparableTimeMark
import kotlin.time.TimeSource

// Replaces every upstream mark with a fresh mark taken from the time source.
internal class MarkNowCollector(
    private val downstream: FlowCollector<ComparableTimeMark>,
    private val timeSource: TimeSource.WithComparableMarks
) : FlowCollector<ComparableTimeMark> {
    /**
     * The upstream mark is ignored. Each tick is stamped with the local source, so deltas measure
     * arrival time, not producer time.
     */
    override suspend fun emit(value: ComparableTimeMark) =
        downstream.emit(timeSource.markNow())
}
