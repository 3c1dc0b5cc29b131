/*
 * Maps each report request to the patient weight as a Float and forwards it downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class WeightFlowCollector<T>(private val collector: FlowCollector<Float?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null requests yield null weights.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)?.ecgRecordInfo { patientWeight }
        )
    }
}
