/*
 * Turns a flow of reports into a flow of their cancelled flags, forwarding each one to the
 * downstream collector as it arrives.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class CancelledFlagCollector<T>(
    private val downstream: FlowCollector<Boolean?>,
) : FlowCollector<T> {

    /**
     * A null report emits null rather than false, and any non-null item must be an
     * IncloudTelemedicineReportRequestDTO or the cast throws.
     */
    override suspend fun emit(report: T) {
        downstream.emit((report as IncloudTelemedicineReportRequestDTO?)?.isCanceled)
    }
}
