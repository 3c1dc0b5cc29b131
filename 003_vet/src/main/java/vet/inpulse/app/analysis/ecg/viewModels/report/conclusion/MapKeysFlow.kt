/*
 * Turns a flow of Int-keyed maps into a flow of their key lists, using MapKeysCollector on each
 * collection.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapKeysFlow(private val upstream: Flow<Map<Int, *>>) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        upstream.collect(MapKeysCollector(collector))
    }
}
