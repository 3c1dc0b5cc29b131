/*
 * Builds the report's PDF page states by collecting the page flow that the report PDF service
 * derives from the constructor's record info, report, cardiologist and waveforms. Each emitted
 * list replaces the service's page order and page state flows.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.core.models.model.EcgReport

/**
 * Creates every PDF page state of the report.
 *
 * Pages are written into the service's `loadedPdfOrder` and `ecgReportPdfPageStates`
 * flows.
 */
internal class PdfPageLoader(
    private val service: EcgAnalysisServiceImpl,
    private val analysisRecordInfo: EcgAnalysisRecordInfos,
    private val ecgReport: EcgReport,
    private val cardio: Cardiologist,
    private val processedWaveforms: List<AnalysisWaveform>,
) {
    /**
     * Being an operator, the loader is run as `loader()`, and it suspends until the page flow
     * completes.
     */
    suspend operator fun invoke() {
        service.reportPdfService.createAllPdfPagesFromDefinition(
            service.analysisId,
            analysisRecordInfo,
            ecgReport,
            cardio,
            processedWaveforms,
        ).collect { pdfStates ->
            service.loadedPdfOrder.update { pdfStates.map { it.viewPage.id } }
            // The order flow is updated first, so for a moment observers can see new page ids
            // alongside the previous emission's states.
            service.ecgReportPdfPageStates.update { pdfStates.toPersistentList() }
        }
    }
}
