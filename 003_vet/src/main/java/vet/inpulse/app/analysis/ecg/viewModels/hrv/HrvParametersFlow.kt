/*
 * Wraps a flow of float-list batches so that each collection runs through a new
 * HrvParametersCollector, giving one HrvParameters or null per batch.
 */
package vet.inpulse.app.analysis.ecg.viewModels.hrv

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.model.HrvParameters

class HrvParametersFlow(
    private val source: Flow<List<List<Float>>>
) : Flow<HrvParameters?> {
    override suspend fun collect(collector: FlowCollector<HrvParameters?>) {
        source.collect(HrvParametersCollector(collector))
    }
}
