/*
 * Reads cancelReason from each upstream request DTO and emits whatever
 * TelemedicineReportRequestCancelReason.parse returns for it, once per upstream value.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason

internal class SpecialCancelReasonFlowCollector<T> constructor(collector: FlowCollector<TelemedicineReportRequestCancelReason?>) : FlowCollector<T> {

    private val collector = collector

    override suspend fun emit(value: T) {
        // A null value reaches parse as null, so what is emitted then depends on parse. A non-null
        // value that is not the DTO makes the cast throw.
        collector.emit(
            TelemedicineReportRequestCancelReason.parse(
                (value as IncloudTelemedicineReportRequestDTO?)?.cancelReason
            )
        )
    }
}
