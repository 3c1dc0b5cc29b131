/*
 * Maps each upstream report request to its PatientSpecies through getPatientSpeciesOrNull, using
 * the view model's strings repository and static data.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.PatientSpecies

class PatientSpeciesCollector<T>(
    private val downstream: FlowCollector<PatientSpecies?>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(
            (value as IncloudTelemedicineReportRequestDTO?)
                ?.run {
                    // A null request or a null ecgRecordInfo emits null without calling
                    // getPatientSpeciesOrNull; otherwise its result, which may be null, goes
                    // downstream.
                    ecgRecordInfo?.let {
                        getPatientSpeciesOrNull(
                            ecgRecordInfo = it,
                            stringsRepository = viewModel.stringsRepository,
                            staticData = viewModel.staticData,
                        )
                    }
                }
        )
    }
}
