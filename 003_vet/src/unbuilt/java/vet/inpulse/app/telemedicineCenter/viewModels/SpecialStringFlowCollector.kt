/*
 * For each upstream value, emits the string that ecgRecordInfo returns for the request DTO with a
 * patientOwnerName selector. When the value is null, it emits null.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class SpecialStringFlowCollector<T> constructor(collector: FlowCollector<String?>) : FlowCollector<T> {

    private val collector = collector

    /**
     * The null check skips ecgRecordInfo entirely for null input. A non-null value that is not the
     * DTO makes the cast throw.
     */
    override suspend fun emit(value: T) {
        // Patient owner name taken from the request's ECG record info
        collector.emit(
            if (value != null) ecgRecordInfo(
                value as IncloudTelemedicineReportRequestDTO,
                { it.patientOwnerName }
            ) else null
        )
    }
}
