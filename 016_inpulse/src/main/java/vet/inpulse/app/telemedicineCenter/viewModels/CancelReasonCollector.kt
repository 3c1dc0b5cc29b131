/*
 * Adapts a collector of cancel reasons so it can receive report-request DTOs, turning each
 * incoming value into a cancel reason and forwarding it at once.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

class CancelReasonCollector<T : IncloudTelemedicineReportRequestDTO?>(
    private val collector: FlowCollector<TelemedicineReportRequestCancelReason>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null DTO is not skipped: parse receives null and its result is still emitted.
        val cancelReason = TelemedicineReportRequestCancelReason.parse(value?.cancelReason)
        collector.emit(cancelReason)
    }
}
