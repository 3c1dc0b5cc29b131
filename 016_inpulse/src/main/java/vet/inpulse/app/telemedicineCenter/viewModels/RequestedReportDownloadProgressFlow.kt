package vet.inpulse.app.telemedicineCenter.viewModels

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

// Maps the download progress of all reports to the progress of the requested report.
class RequestedReportDownloadProgressFlow(
    private val source: Flow<Map<Uuid, SyncDownloadProgress>>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel
) : Flow<SyncDownloadProgress> {
    /**
     * Each collector gets its own wrapper over the same viewModel. The source is collected once
     * per collect call.
     */
    override suspend fun collect(collector: FlowCollector<SyncDownloadProgress>) {
        // viewModel is held by reference, so requestedReportId is read per emission, not fixed
        // here.
        val collector = RequestedReportDownloadProgressCollector(collector, viewModel)
        return source.collect(collector)
    }
}
