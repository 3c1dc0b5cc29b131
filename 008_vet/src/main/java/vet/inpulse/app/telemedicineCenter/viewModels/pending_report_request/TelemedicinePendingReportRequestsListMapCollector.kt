/*
 * Every upstream center list reaches the downstream collector with an entry for the view model's
 * telemedicineCenterAllId placed ahead of the received centers, and the combined list is cast to
 * T.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all

import kotlinx.coroutines.flow.FlowCollector

import org.jetbrains.compose.resources.getString

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

class TelemedicinePendingReportRequestsListMapCollector<T>(
    private val downstream: FlowCollector<T>,
    private val model: TelemedicinePendingReportRequestsListViewModel
) : FlowCollector<List<IncloudTelemedicineCenterDTO>> {
    // Prepends a synthetic "all centers" entry to the received list.
    override suspend fun emit(value: List<IncloudTelemedicineCenterDTO>) {
        // The label comes from a suspend getString call made on each emission; upstream order and
        // any duplicates are kept after the synthetic entry.
        downstream.emit(
            listOf(
                IncloudTelemedicineCenterDTO(
                    model.telemedicineCenterAllId,
                    getString(Res.string.all),
                    null,
                    false,
                )
            ).plus(value) as T
        )
    }
}
