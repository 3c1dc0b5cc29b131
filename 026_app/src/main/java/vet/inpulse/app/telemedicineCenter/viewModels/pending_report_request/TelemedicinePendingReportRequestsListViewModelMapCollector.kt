/*
 * Prepends an entry, built from the view model's all-centers id and a localized label, to each
 * emitted list of telemedicine centers before passing it downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all

import kotlinx.coroutines.flow.FlowCollector

import org.jetbrains.compose.resources.getString

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

class TelemedicinePendingReportRequestsListViewModelMapCollector<T> constructor(
    private val downstream: FlowCollector<Any?>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val rawList = value as List<IncloudTelemedicineCenterDTO>
        // Prepend the synthetic "all centers" entry
        val baseList = listOf(
            IncloudTelemedicineCenterDTO(
                viewModel.telemedicineCenterAllId,
                getString(Res.string.all),
                null,
                false,
            )
        ) + rawList
        // An empty center list still yields a one-element list holding only the prepended entry,
        // which always sits at index 0.
        return downstream.emit(baseList)
    }
}
