/*
 * Presents an untyped upstream flow as a flow of pending report request lists. Each collection
 * routes the upstream values through
 * TelemedicinePendingReportRequestsListViewModelAdapterMapCollector, which delivers the results to
 * the caller's collector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem

class TelemedicinePendingReportRequestsListViewModelAdapterMapFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
) :
    Flow<List<RemoteReportRequestItem.Pending>> {
    /**
     * Every call starts a new collection of the upstream with a new collector bound to the same
     * view model.
     */
    override suspend fun collect(collector: FlowCollector<List<RemoteReportRequestItem.Pending>>) {
        upstream.collect(
            TelemedicinePendingReportRequestsListViewModelAdapterMapCollector(
                collector,
                viewModel
            )
        )
    }

}
