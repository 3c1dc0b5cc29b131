/*
 * Turns a stream of time marks into the Durations between consecutive marks, in batches. Each
 * incoming mark is appended to the shared deque. Once the deque holds at least size marks, every
 * adjacent pair is emitted downstream, and then removeElementsFun is called.
 */
package vet.inpulse.core.acquisition.utils.coroutines

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector

class DeltasCollector<T>(
    private val buffer: ArrayDeque<ComparableTimeMark>,
    private val size: Int,
    private val flow: FlowCollector<Duration>,
    private val removeElementsFun: () -> Unit
) : FlowCollector<ComparableTimeMark> {
    override suspend fun emit(value: ComparableTimeMark) {
        val newBiggerBuffer = buffer
            .apply {
                addLast(value)
            }
        // With n marks, n-1 durations go out. reduce never sees an empty deque, because addLast
        // has already run.
        if (newBiggerBuffer.size >= size) {
            // Returning the current mark makes each step see a consecutive pair
            newBiggerBuffer
                .reduce { acc, timeMark ->
                    flow.emit(timeMark - acc)
                    timeMark
                }
            removeElementsFun()
        }
    }
}
