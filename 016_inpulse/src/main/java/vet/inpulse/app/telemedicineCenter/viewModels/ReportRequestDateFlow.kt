package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

// Maps each report request of the source flow to its request date.
class ReportRequestDateFlow(
    private val source: Flow<IncloudTelemedicineReportRequestDTO?>
) : Flow<Long?> {
    /**
     * Each collect call wraps the downstream collector afresh, so every collector gets its own
     * pass over the source.
     */
    override suspend fun collect(collector: FlowCollector<Long?>) {
        // Shadows the parameter, so source only ever sees the wrapper; returns when source
        // completes.
        val collector = ReportRequestDateCollector(collector)
        return source.collect(collector)
    }
}
