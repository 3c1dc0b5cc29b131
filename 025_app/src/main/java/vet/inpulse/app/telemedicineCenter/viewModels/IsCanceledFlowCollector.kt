/*
 * Turns a flow of reports into a flow of their cancel flags, forwarding one value to the wrapped
 * collector per upstream emission.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class IsCanceledFlowCollector<T>(
    private val collector: FlowCollector<Boolean?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null report emits null instead of being skipped.
        collector.emit((value as IncloudTelemedicineReportRequestDTO?)?.isCanceled)
    }
}
