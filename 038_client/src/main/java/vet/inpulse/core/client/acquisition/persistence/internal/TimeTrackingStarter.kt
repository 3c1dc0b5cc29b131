/*
 * Starts time tracking in a given scope. It takes the current mark as the starting point, passes a
 * TimeTracker as the block to timeInterval with forwardSaveUpdateDisplayInterval, and stores the
 * returned Job in the shared updateTimeJob reference, replacing whatever it held.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlin.jvm.internal.Ref
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import vet.inpulse.miroza.core.util.timeInterval

private class TimeTrackingStarter(
    private val timeSource: TimeSource.WithComparableMarks,
    private val updateTimeJob: Ref.ObjectRef<Job?>,
    private val forwardSaveUpdateDisplayInterval: Duration,
    private val totalRecordedTime: MutableStateFlow<Duration>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The start mark is fresh for each call, so time before tracking starts is not counted.
        val lastTime = Ref.ObjectRef<ComparableTimeMark>().apply { element = timeSource.markNow() }
        updateTimeJob.element = scope.timeInterval(
            forwardSaveUpdateDisplayInterval,
            timeSource = timeSource,
            block = TimeTracker(timeSource, lastTime, totalRecordedTime)
        )
    }
}
