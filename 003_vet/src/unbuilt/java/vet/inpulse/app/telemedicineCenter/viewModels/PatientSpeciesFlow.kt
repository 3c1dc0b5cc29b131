/*
 * Turns report requests into PatientSpecies values by handing each collection to
 * PatientSpeciesCollector, which uses the view model for species lookup.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.PatientSpecies

class PatientSpeciesFlow(
    private val upstream: Flow<IncloudTelemedicineReportRequestDTO?>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel,
) : Flow<PatientSpecies?> {
    override suspend fun collect(collector: FlowCollector<PatientSpecies?>) {
        // Upstream is collected again for each downstream collector.
        upstream.collect(PatientSpeciesCollector(collector, viewModel))
    }
}
