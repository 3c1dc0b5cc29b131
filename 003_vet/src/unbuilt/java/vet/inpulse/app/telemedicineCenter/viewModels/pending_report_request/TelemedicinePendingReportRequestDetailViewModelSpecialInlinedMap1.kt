package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapts an untyped upstream flow into a Flow<Boolean>; each collect call subscribes to upstream
 * anew, so the flow stays cold.
 */
class `TelemedicinePendingReportRequestDetailViewModel$special$$inlined$map$1`(private val upstream: Flow<*>) : Flow<Boolean> {
    // Collects the upstream flow through the mapping collector, which emits into the given collector.
    public override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream values reach the collector only through this wrapping collector.
        upstream.collect(`TelemedicinePendingReportRequestDetailViewModel$special$$inlined$map$1$2`(collector))
    }
}
