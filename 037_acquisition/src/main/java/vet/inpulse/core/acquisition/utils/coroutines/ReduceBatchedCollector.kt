/*
 * Appends each value to a shared buffer and, once it holds at least size items, emits one
 * transformed result, then calls removeElementsFun.
 */
package vet.inpulse.core.acquisition.utils.coroutines

import kotlinx.coroutines.flow.FlowCollector

internal class ReduceBatchedCollector<T, R>(
    private val buffer: ArrayDeque<Any?>,
    private val size: Int,
    private val collector: FlowCollector<R>,
    private val removeElementsFun: () -> Unit,
    private val transform: (Iterable<T>) -> R
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        buffer.addLast(value)
        if (buffer.size < size) return

        // The cast passes the buffer itself, so transform reads every item it holds.
        collector.emit(transform(buffer as Collection<T>))

        removeElementsFun()
    }

}
