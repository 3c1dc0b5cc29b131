/*
 * Forwards, for each emitted map, the list of its keys downstream.
 */
package vet.inpulse.app.analysis.ecg.viewModels.morphology

import kotlinx.coroutines.flow.FlowCollector

class AnalysisNumbersCollector<T>(
    private val downstream: FlowCollector<List<Int>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Map<Int, *>
        // Key order follows the map's own iteration order.
        val list = it.keys.toList()
        downstream.emit(list)
    }
}
