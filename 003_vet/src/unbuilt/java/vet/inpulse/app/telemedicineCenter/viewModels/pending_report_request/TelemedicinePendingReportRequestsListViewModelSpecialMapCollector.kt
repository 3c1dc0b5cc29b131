/*
 * Turns each list of telemedicine centers from an upstream flow into a new list that begins with
 * an extra entry. That entry is built from the view model's telemedicineCenterAllId and the
 * localized Res.string.all text, and the result is emitted downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.compose.resources.getString
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

class TelemedicinePendingReportRequestsListViewModelSpecialMapCollector<T>(
    private val downstream: FlowCollector<List<IncloudTelemedicineCenterDTO>>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
) :
    FlowCollector<T> {

    // Prepends an "all centers" entry to the received list of centers.
    override suspend fun emit(value: T) {
        // The cast only checks that the value is a List; the element types are not checked at
        // runtime.
        val value1 = value as List<IncloudTelemedicineCenterDTO>
        val allItem = IncloudTelemedicineCenterDTO(
            viewModel.telemedicineCenterAllId,
            getString(resource = Res.string.all),
            null
        )
        // For example, [A, B] becomes [all, A, B], and an empty list becomes just [all].
        val newValue = listOf(allItem) + value1
        downstream.emit(newValue)
    }

}
