/*
 * Adapts a flow of time-mark ticks into a flow of remaining durations, each measured from one
 * fixed start mark.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DurationMapFlow(
    private val upstream: Flow<ComparableTimeMark>,
    private val duration: Duration,
    private val initialMark: TimeSource.Monotonic.ValueTimeMark,
) : Flow<Duration> {
    override suspend fun collect(collector: FlowCollector<Duration>) {
        // Each collection wraps the collector anew. For example, with a duration of 5 min and 2
        // min elapsed, it emits 3 min.
        upstream.collect(DurationMapCollector(collector, duration, initialMark))
    }
}
