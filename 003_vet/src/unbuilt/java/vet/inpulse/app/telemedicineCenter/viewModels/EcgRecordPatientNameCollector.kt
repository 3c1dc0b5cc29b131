/*
 * Forwards the patient name from each report request's ecgRecordInfo, or null when the request
 * itself is null.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class EcgRecordPatientNameCollector<T>(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(
            (value as IncloudTelemedicineReportRequestDTO?)
                ?.ecgRecordInfo { patientName }
        )
    }
}
