/*
 * Produces ticks on a fixed schedule anchored to one start mark, either by launching a job that
 * calls a block each tick or as a Flow that runs that job in channelFlow and sends each tick's
 * mark downstream; it also turns a Flow into a channel produced in a given scope.
 */
package vet.inpulse.miroza.core.util

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

@OptIn(ExperimentalTime::class)
fun timeInterval(
    interval: Duration,
    startDelay: Duration = interval,
    timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic
) = channelFlow {
    timeInterval(interval, startDelay, timeSource) {
        send(it)
    }
}

@OptIn(ExperimentalTime::class)
fun CoroutineScope.timeInterval(
    interval: Duration,
    initialDelay: Duration = interval,
    timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    block: suspend (ComparableTimeMark) -> Unit
): Job {
    return launch {
        // The check runs inside the launched coroutine, so a non-positive interval fails the job
        // rather than the caller.
        require(interval.isPositive()) { "interval cannot be $interval. Is must be positive." }

        val startTime = timeSource.markNow()
        var count = 0L
        delay(initialDelay)
        while (true) {
            block(timeSource.markNow())

            // Ticks are scheduled from the start time so delays don't accumulate drift
            val nextTime = (startTime + initialDelay) + interval * (++count).toDouble()
            // If the block overran, remaining is negative and delay returns at once.
            delay(nextTime.remaining)

            if (!isActive) break
        }
    }
}

@ExperimentalTime
private val TimeMark.remaining: Duration get() = -elapsedNow()

fun <T> Flow<T>.collectAsChannel(scope: CoroutineScope): ReceiveChannel<T> = scope.produce {
    collect {
        channel.send(it)
    }
}
