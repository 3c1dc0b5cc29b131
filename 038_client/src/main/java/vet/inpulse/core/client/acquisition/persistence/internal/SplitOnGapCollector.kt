/*
 * Turns a flow of sub-flows into lists, draining each inner flow completely before appending it to
 * the caller's list in arrival order.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList

internal class SplitOnGapCollector<T>(private val splitList: MutableList<List<T>>) :
    FlowCollector<Flow<T>> {
    override suspend fun emit(value: Flow<T>) {
        splitList.add(value.toList())
    }
}
