/*
 * Acts as the flow sink for HRV report page PDF states, passing every emitted state straight to
 * the service's page-state update.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.analysis.ecg.data.report.EcgReportPagePdfState

private class HrvPdfPageCollector(
    private val service: EcgAnalysisServiceImpl,
) : FlowCollector<EcgReportPagePdfState> {
    override suspend fun emit(value: EcgReportPagePdfState) {
        service.updateEcgReportPdfPageStatesWithNewState(value)
    }
}
