/*
 * Each list of centers passed to emit is forwarded to the wrapped collector with a synthetic first
 * entry, built from the pending-requests view model's telemedicineCenterAllId and a localized
 * label.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.compose.resources.getString
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

class PendingReportRequestsListMapCollector<T>(
    private val unsafeFlow: FlowCollector<Any?>,
    private val viewModel: TelemedicinePendingReportRequestsListViewModel
): FlowCollector<T> {
    // Prepends an "all centers" entry to the incoming list of centers.
    override suspend fun emit(value: T) {
        // Only a List of centers is accepted here; any other value fails the cast.
        unsafeFlow.emit((value as List<IncloudTelemedicineCenterDTO>).let {
            // The label is fetched on every emit, so an input of [A] forwards [all, A].
            listOf(
                IncloudTelemedicineCenterDTO(
                    viewModel.telemedicineCenterAllId,
                    getString(Res.string.all),
                    null
                )
            ) + it
        })
    }
}
