/*
 * Each emitted value is treated as a list of DTOs and converted item by item into pending items
 * through the view model, and the whole converted list is then emitted downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class TelemedicinePendingReportRequestsMapCollector<T>(
    private val downstream: FlowCollector<List<RemoteReportRequestItem.Pending>>,
    private val model: TelemedicinePendingReportRequestsListViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val list = (value as List<IncloudTelemedicineReportRequestDTO>).map {
            model.toPendingReportRequestItem(it)
        }
        downstream.emit(list)
    }
}
