package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

// Forwards the favorite flag of each report request, false when there is none.
class IsFavoriteCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {
    /**
     * Equal values are forwarded again; nothing here drops duplicates.
     */
    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        // A null request or a null flag both become false, so the output is never null.
        return downstream.emit(value?.isFavorite == true)
    }
}
