/*
 * Adapts a list collector to receive maps keyed by Int.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlinx.coroutines.flow.FlowCollector

class MapKeysCollector(private val collector: FlowCollector<List<Int>>) :
    FlowCollector<Map<Int, *>> {
    override suspend fun emit(value: Map<Int, *>) {
        // Keys keep the map's iteration order, and an empty map yields an empty list.
        collector.emit(value.keys.toList())
    }
}
