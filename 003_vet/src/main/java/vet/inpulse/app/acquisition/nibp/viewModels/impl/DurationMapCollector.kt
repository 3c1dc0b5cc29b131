package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a downstream duration collector so each upstream time mark is turned into a countdown
 * before being passed on.
 */
class DurationMapCollector(
    private val downstream: FlowCollector<Duration>,
    private val duration: Duration,
    private val initialMark: TimeSource.Monotonic.ValueTimeMark,
) : FlowCollector<ComparableTimeMark> {
    override suspend fun emit(value: ComparableTimeMark) {
        // Each tick is mapped to the time still left until the next measurement
        val remaining = duration - initialMark.elapsedNow()
        downstream.emit(remaining)
    }
}
