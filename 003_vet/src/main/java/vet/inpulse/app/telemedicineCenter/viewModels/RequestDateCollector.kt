/*
 * Forwards each upstream value's requestDate to the wrapped collector as a nullable Long, with one
 * emission per value.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class RequestDateCollector<T> constructor(collector: FlowCollector<Long?>) : FlowCollector<T> {

    private val collector = collector

    override suspend fun emit(value: T) {
        // A null value emits null. A non-null value that is not the DTO makes the cast throw.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)?.requestDate
        )
    }
}
