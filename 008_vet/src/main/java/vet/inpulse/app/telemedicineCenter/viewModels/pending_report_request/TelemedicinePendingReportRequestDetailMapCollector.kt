package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

/**
 * Maps a nullable request to its urgency flag for a downstream collector typed T.
 */
class TelemedicinePendingReportRequestDetailMapCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<T>) : kotlinx.coroutines.flow.FlowCollector<IncloudTelemedicineReportRequestDTO?> {
    // Emits whether the request is urgent; a missing request counts as not urgent.
    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        // The unchecked cast assumes T is Boolean; a null request emits false.
        downstream.emit((value?.urgent ?: false) as T)
    }
}
