/*
 * Turns a flow of nullable report requests into a flow of patient breeds by wrapping the
 * downstream collector in PatientBreedFlowCollector, which maps each upstream value.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.PatientBreed

class PatientBreedFlow(
    private val flow: Flow<IncloudTelemedicineReportRequestDTO?>,
    private val model: BaseTelemedicineRemoteReportViewModel
) : Flow<PatientBreed?> {
    override suspend fun collect(collector: FlowCollector<PatientBreed?>) {
        // Each collect call runs a fresh upstream collection.
        flow.collect(PatientBreedFlowCollector(collector, model))
    }
}
