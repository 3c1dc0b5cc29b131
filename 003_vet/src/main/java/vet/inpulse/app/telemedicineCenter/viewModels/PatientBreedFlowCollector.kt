/*
 * Maps each report request to a patient breed and forwards it downstream, using the view model's
 * strings repository and static data for the lookup.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.PatientBreed

class PatientBreedFlowCollector<T>(
    private val collector: FlowCollector<PatientBreed?>,
    private val model: BaseTelemedicineRemoteReportViewModel
) : FlowCollector<T> {

    // Emits null when the request or its ECG record info is missing.
    override suspend fun emit(value: T) {
        // The view model's properties are read anew on every emission, so each lookup sees their
        // current values.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)
                ?.ecgRecordInfo
                ?.getPatientBreedOrNull(model.stringsRepository, model.staticData)
        )
    }
}
