/*
 * Presents a flow of nullable report-request DTOs as a cold flow of ReportDetailsInfo, and every
 * collect walks the source again.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class ReportDetailsInfoFlow(
    private val source: Flow<IncloudTelemedicineReportRequestDTO?>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel
) : Flow<ReportDetailsInfo> {
    /**
     * Each collection gets a fresh collector sharing the given view model.
     */
    override suspend fun collect(
        collector: FlowCollector<ReportDetailsInfo>
    ) = source.collect(ReportDetailsInfoCollector(collector, viewModel))
}
