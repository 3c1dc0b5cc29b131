package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO

class ExamDateTimeFlowCollector<T>(
    private val collector: FlowCollector<Long?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Forwards the exam date-time picked by ExamDateTimeSelector; a null report emits null, so
        // downstream sees every upstream emission.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)
                ?.let { it.ecgRecordInfo as? EcgRecordInfoDTO.V1 }
                ?.let(ExamDateTimeSelector)
        )
    }
}
