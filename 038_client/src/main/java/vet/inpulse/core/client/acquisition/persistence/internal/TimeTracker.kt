/*
 * Adds elapsed time to a shared duration flow each time it is invoked. Each call measures from the
 * mark held in lastTime, which the caller shares and must set before the first call, and then
 * advances that mark.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlin.jvm.internal.Ref
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class TimeTracker(
    private val timeSource: TimeSource.WithComparableMarks,
    private val lastTime: Ref.ObjectRef<ComparableTimeMark>,
    private val totalRecordedTime: MutableStateFlow<Duration>,
) : suspend (ComparableTimeMark) -> Unit {
    override suspend fun invoke(tick: ComparableTimeMark) {
        val now = timeSource.markNow()
        // The duration comes from fresh marks, not from tick: a stored mark at 3s and now at 5s
        // adds 2s.
        val duration = now - lastTime.element
        lastTime.element = now
        totalRecordedTime.update { it + duration }
    }
}
