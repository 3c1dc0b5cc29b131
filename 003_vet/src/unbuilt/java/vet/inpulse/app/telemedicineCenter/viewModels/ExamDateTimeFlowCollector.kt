/*
 * Passes each report request downstream as the Long that ExamDateTimeSelector takes from its V1
 * record info, keeping order and count.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class ExamDateTimeFlowCollector(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {
    
    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        // A null request emits null without reaching the selector.
        downstream.emit(
            value?.ecgRecordInfo(ExamDateTimeSelector)
        )
    }
}
