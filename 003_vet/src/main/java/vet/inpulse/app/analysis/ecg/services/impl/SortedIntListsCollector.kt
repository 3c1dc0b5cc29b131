/*
 * Forwards each list of Int lists with every inner list sorted ascending and the outer order kept,
 * so [[3,1],[2]] becomes [[1,3],[2]].
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector

internal class SortedIntListsCollector<T>(
    private val collector: FlowCollector<List<List<Int>>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) = collector.emit((value as List<List<Int>>).map { it.sorted() })
}
