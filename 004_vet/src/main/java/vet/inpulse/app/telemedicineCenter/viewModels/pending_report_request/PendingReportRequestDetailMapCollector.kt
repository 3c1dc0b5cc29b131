package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

/**
 * Forwards a Boolean to an untyped collector, which only accepts a report request or null as
 * input.
 */
class PendingReportRequestDetailMapCollector<T>(
    private val downstream: FlowCollector<Any?>
): FlowCollector<T> {
    // Maps a report request to its urgency flag, treating a missing request as not urgent.
    override suspend fun emit(value: T) {
        // A null request emits false, so the downstream always receives a non-null Boolean.
        downstream.emit((value as IncloudTelemedicineReportRequestDTO?).let {
            it?.urgent ?: false
        })
    }
}
