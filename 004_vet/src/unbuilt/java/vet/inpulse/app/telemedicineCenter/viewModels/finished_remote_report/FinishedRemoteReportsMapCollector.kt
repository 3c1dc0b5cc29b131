/*
 * Each emitted list of telemedicine centers becomes a new list headed by a synthetic entry with
 * the view model's telemedicineCenterAllId and a localized label, and that list goes on to the
 * wrapped collector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.compose.resources.getString
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

class FinishedRemoteReportsMapCollector<T>(
    private val unsafeFlow: FlowCollector<Any?>,
    private val viewModel: TelemedicineFinishedRemoteReportsListViewModel
): FlowCollector<T> {
    // Prepends an "all centers" entry to the incoming list of centers.
    override suspend fun emit(value: T) {
        // Each emitted value must be a List of centers, or the cast throws.
        unsafeFlow.emit((value as List<IncloudTelemedicineCenterDTO>).let {
            // An empty input yields only the synthetic entry, while [A, B] yields [all, A, B].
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
