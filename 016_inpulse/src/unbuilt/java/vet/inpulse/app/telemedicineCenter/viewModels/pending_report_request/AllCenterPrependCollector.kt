/*
 * Wraps a downstream collector so each emitted center list gains one extra first entry, built from
 * the view model's all-centers id and the localized all string, with active left null and closed
 * false.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.compose.resources.getString
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

internal class AllCenterPrependCollector(
    private val downstream: FlowCollector<List<IncloudTelemedicineCenterDTO>>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel
) : FlowCollector<List<IncloudTelemedicineCenterDTO>> {
    override suspend fun emit(value: List<IncloudTelemedicineCenterDTO>) {
        // An empty upstream list still yields a one-element list holding only this entry.
        downstream.emit(
            listOf(
                IncloudTelemedicineCenterDTO(
                    id = viewModel.telemedicineCenterAllId,
                    name = getString(Res.string.all),
                    active = null,
                    closed = false
                )
            ) + value
        )
    }
}
