/*
 * Forwards each upstream value's isCanceled flag to the wrapped collector, with one emission per
 * value.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

internal class CanceledCollector<T> constructor(collector: FlowCollector<Boolean?>) : FlowCollector<T> {

    private val collector = collector

    override suspend fun emit(value: T) {
        // A null value emits null. A non-null value that is not the DTO makes the cast throw.
        collector.emit(
            (value as IncloudTelemedicineReportRequestDTO?)?.isCanceled
        )
    }
}
