package vet.inpulse.app.telemedicineCenter.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

// Forwards the requested report's progress, falling back to Idle when it has none.
class RequestedReportDownloadProgressCollector(
    private val downstream: FlowCollector<SyncDownloadProgress>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel
) : FlowCollector<Map<Uuid, SyncDownloadProgress>> {
    /**
     * A changed requestedReportId applies only from the next map emission. Example: an empty map
     * yields Idle(requestedReportId).
     */
    override suspend fun emit(value: Map<Uuid, SyncDownloadProgress>) {
        // The id is read on every emission. An absent key yields Idle tagged with that id rather
        // than null, so downstream always sees a progress value.
        return downstream.emit(value[viewModel.requestedReportId] ?: SyncDownloadProgress.Idle(viewModel.requestedReportId))
    }
}
