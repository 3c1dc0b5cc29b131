/*
 * Wraps a source flow so that collection sends every batch through a new RrListMapCollector, which
 * emits the toRRList result to the caller's collector.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RrListMapFlow(
    private val source: Flow<List<List<Float>>>
) : Flow<List<List<Float>>>  {
    override suspend fun collect(collector: FlowCollector<List<List<Float>>>) {
        source.collect(RrListMapCollector(collector))
    }

}
