/*
 * Passes each upstream report request downstream after reducing it with ExamCommentsSelector, with
 * one emission for each input.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class ExamCommentsFlowCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {

    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        // A null request skips the selector and emits null.
        downstream.emit(
            value?.ecgRecordInfo(ExamCommentsSelector)
        )
    }
}
