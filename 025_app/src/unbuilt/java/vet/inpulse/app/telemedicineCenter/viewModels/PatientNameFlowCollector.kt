/*
 * Turns each upstream report into a patient name through ecgRecordInfo and patientNameSelector,
 * and forwards it to the wrapped collector.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class PatientNameFlowCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null report emits null rather than being skipped.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)
                ?.ecgRecordInfo(patientNameSelector)
        )
    }
}
