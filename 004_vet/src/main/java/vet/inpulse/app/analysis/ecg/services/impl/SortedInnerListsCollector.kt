/*
 * Sorts each inner list by natural order, keeping the outer order, then forwards the result
 * downstream.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector

class SortedInnerListsCollector<T : Comparable<T>>(
    private val downstream: FlowCollector<List<List<T>>>
) : FlowCollector<List<List<T>>> {
    override suspend fun emit(value: List<List<T>>) {
        downstream.emit(value.map { it.sorted() })
    }
}
