/*
 * Wraps a flow of time-mark ticks as a flow of remaining time: collecting it collects the source
 * through a DurationMappingCollector, which emits duration minus the time elapsed since
 * initialMark.
 */
package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DurationMappingFlow(
    private val source: Flow<ComparableTimeMark>,
    private val duration: Duration,
    private val initialMark: TimeSource.Monotonic.ValueTimeMark,
) : Flow<Duration> {
    override suspend fun collect(collector: FlowCollector<Duration>) {
        source.collect(DurationMappingCollector(collector, duration, initialMark))
    }
}
