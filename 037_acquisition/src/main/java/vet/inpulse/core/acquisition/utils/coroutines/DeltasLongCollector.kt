/*
 * Appends each Long to a shared buffer and, once it holds at least size items, emits consecutive
 * differences downstream, then calls removeElementsFun to trim the buffer.
 */
package vet.inpulse.core.acquisition.utils.coroutines

import kotlinx.coroutines.flow.FlowCollector

internal class DeltasLongCollector<T: Long>(
    private val buffer: ArrayDeque<Any?>,
    private val size: Int,
    private val collector: FlowCollector<Long>,
    private val removeElementsFun: () -> Unit
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        buffer.addLast(value)
        if (buffer.size < size) return

        // Emits the difference between each pair of consecutive buffered values
        buffer
            .reduce { old, new ->
                collector.emit((new as Number).toLong() - (old as Number).toLong())
                // Returning new makes it the next old value; with buffer 3, 7, 12, this emits 4
                // then 5.
                new
            }

        removeElementsFun()
    }

}
