/*
 * Exposes an untyped upstream flow as a flow of center lists. It collects the upstream through
 * TelemedicinePendingReportRequestsListViewModelSpecialMapCollector, so every list it emits starts
 * with the "all" entry.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

class TelemedicinePendingReportRequestsListViewModelSpecialMapFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
) :
    Flow<List<IncloudTelemedicineCenterDTO>> {
    /**
     * Each collect creates a new collector, and the only state it shares with other collections is
     * the view model reference.
     */
    override suspend fun collect(collector: FlowCollector<List<IncloudTelemedicineCenterDTO>>) {
        upstream.collect(
            TelemedicinePendingReportRequestsListViewModelSpecialMapCollector(
                collector,
                viewModel
            )
        )
    }

}
