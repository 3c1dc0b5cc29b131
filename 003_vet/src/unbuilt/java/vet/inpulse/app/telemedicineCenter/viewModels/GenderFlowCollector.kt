/*
 * Maps each report request to the patient's gender and forwards it.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.Gender

class GenderFlowCollector<T>(private val collector: FlowCollector<Gender?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null request is forwarded as null, so downstream sees one value per upstream emission.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)?.ecgRecordInfo { this.patientGender }
        )
    }
}
