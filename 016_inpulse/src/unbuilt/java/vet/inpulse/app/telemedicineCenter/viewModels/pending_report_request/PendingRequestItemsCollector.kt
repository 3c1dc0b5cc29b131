/*
 * Adapts report request DTO lists into pending report items by passing each DTO through the view
 * model's conversion and forwarding the mapped list downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class PendingRequestItemsCollector<T>(
    private val downstream: FlowCollector<List<RemoteReportRequestItem.Pending>>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel
) :
    FlowCollector<List<IncloudTelemedicineReportRequestDTO>> {
    override suspend fun emit(value: List<IncloudTelemedicineReportRequestDTO>) {
        // Order and size stay one-to-one, so an empty input emits an empty list.
        downstream.emit(
            value.map {
                viewModel.toPendingReportRequestItem(it)
            }
        )
    }
}
