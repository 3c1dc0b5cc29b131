/*
 * For each report request, forwards the value ecgRecordInfo returns when given
 * examEstablishmentSelector; a null request skips that call and emits null downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class ExamEstablishmentCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {
    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        downstream.emit(value?.ecgRecordInfo(examEstablishmentSelector))
    }
}
