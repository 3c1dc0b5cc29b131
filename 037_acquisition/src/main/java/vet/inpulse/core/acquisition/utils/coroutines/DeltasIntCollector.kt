/*
 * Collects Ints into the shared deque. Once the deque reaches size, it emits the difference of
 * each adjacent pair and then calls removeElementsFun.
 */
package vet.inpulse.core.acquisition.utils.coroutines

import kotlinx.coroutines.flow.FlowCollector

public class DeltasIntCollector<T>(
    private val buffer: ArrayDeque<Int>,
    private val size: Int,
    private val flow: FlowCollector<Int>,
    private val removeElementsFun: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val newBiggerBuffer = buffer
            .apply {
                addLast(value)
            }
        // For example, size 3 with the buffer [10, 13, 19] emits 3, then 6.
        if (newBiggerBuffer.size >= size) {
            // Returning the current element makes each step see a consecutive pair
            newBiggerBuffer
                .reduce { acc, elem->
                    flow.emit(elem - acc)
                    elem
                }
            removeElementsFun()
        }
    }
}
