/*
 * Converts each emitted list of rendered page images into a report PDF state and publishes it on
 * the service.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgReportState

internal class PdfStateCollector(
    private val impl: EcgAnalysisServiceImpl,
) : FlowCollector<List<EcgReportState.PageAsImage>> {
    override suspend fun emit(value: List<EcgReportState.PageAsImage>) {
        val state = impl.reportPdfService.getEcgReportPdfStateFromEcgReportPages(value)
        // Replaces the previous state outright without reading it.
        impl.ecgReportPdfState.update { state }
    }
}
