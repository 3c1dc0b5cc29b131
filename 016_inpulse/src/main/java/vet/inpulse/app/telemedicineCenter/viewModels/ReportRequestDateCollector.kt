package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

// Forwards the request date of each report request, or null when there is none.
class ReportRequestDateCollector(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {
    /**
     * emit suspends until downstream has handled the date, so a slow collector holds back the
     * source.
     */
    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        // A null request passes through as null, and so does a request without a date.
        return downstream.emit(value?.requestDate)
    }
}
