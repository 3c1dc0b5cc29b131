package vet.inpulse.app.acquisition.nibp.viewModels.impl

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.FlowCollector

// Turns each tick into the time still left from the initial mark until the full duration has passed.
class DurationMappingCollector(
    private val collector: FlowCollector<Duration>,
    private val duration: Duration,
    private val initialMark: TimeSource.Monotonic.ValueTimeMark,
) : FlowCollector<ComparableTimeMark> {
    /**
     * The tick's own mark is ignored; remaining time comes from the initial mark, so it turns
     * negative once the duration is exceeded, e.g. 60s minus 61s elapsed gives -1s.
     */
    override suspend fun emit(value: ComparableTimeMark) {
        collector.emit(
            duration - initialMark.elapsedNow(),
        )
    }
}
