/*
 * Collects values of any type into the shared deque. Once the deque holds size elements, it
 * applies op to each adjacent pair and emits every result, then calls removeElementsFun.
 */
package vet.inpulse.core.acquisition.utils.coroutines

import kotlinx.coroutines.flow.FlowCollector

public class ReduceBatchedEmitterCollector<T>(
    private val buffer: ArrayDeque<T>,
    private val size: Int,
    private val flow: FlowCollector<T>,
    private val removeElementsFun: () -> Unit,
    private val op: (T, T) -> T
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val newBiggerBuffer = buffer
            .apply {
                addLast(value)
            }
        if (newBiggerBuffer.size >= size) {
            // Returning the current element makes each step see a consecutive pair
            newBiggerBuffer
                .reduce { acc, elem ->
                    flow.emit(op(acc, elem))
                    elem
                }
            removeElementsFun()
        }
    }
}
