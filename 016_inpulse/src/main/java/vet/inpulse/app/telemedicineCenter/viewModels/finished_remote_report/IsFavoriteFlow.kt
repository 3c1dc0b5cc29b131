package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

// Maps each report request of the source flow to its favorite flag.
class IsFavoriteFlow(
    private val source: Flow<IncloudTelemedicineReportRequestDTO?>
) : Flow<Boolean> {
    /**
     * This does the same mapping as isFavorite's map. Every collect call starts a separate
     * collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Shadowing means source only sees the wrapper; failures of source propagate to the
        // caller.
        val collector = IsFavoriteCollector(collector)
        return source.collect(collector)
    }
}
