/*
 * Forwards each center list from upstream to a downstream collector with a leading entry built
 * from the view model's telemedicineCenterAllId; the result is cast to T, so downstream must
 * expect lists of center DTOs.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all

import org.jetbrains.compose.resources.getString

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

class TelemedicineFinishedRemoteReportsListMapCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<T>,
    private val model: TelemedicineFinishedRemoteReportsListViewModel
) : kotlinx.coroutines.flow.FlowCollector<List<IncloudTelemedicineCenterDTO>> {
    // Prepends a synthetic "all centers" entry to the received list.
    override suspend fun emit(value: List<IncloudTelemedicineCenterDTO>) {
        // Two centers in yield three out, with the synthetic one first; an empty list yields only
        // the synthetic entry.
        downstream.emit(listOf(
            IncloudTelemedicineCenterDTO(
                model.telemedicineCenterAllId,
                getString(Res.string.all),
                null,
                false,
            )
        ).plus(value) as T)
    }
}
