/*
 * Maps each report request to its patient birthdate and passes the result on.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class BirthdateFlowCollector<T>(private val collector: FlowCollector<Long?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null request emits null rather than being skipped.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)?.ecgRecordInfo { patientBirthdate }
        )
    }
}
