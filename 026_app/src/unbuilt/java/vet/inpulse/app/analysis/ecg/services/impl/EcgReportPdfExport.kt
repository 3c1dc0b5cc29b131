package vet.inpulse.app.analysis.ecg.services.impl

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveform
import vet.inpulse.app.shared.analysis.ecg.data.Cardiologist
import vet.inpulse.core.models.model.EcgReport

/**
 * Builds all PDF pages for an [EcgReport] and hands each emitted page to the service's page collector.
 */
internal class EcgReportPdfExport(
    private val service: EcgAnalysisServiceImpl,
    private val analysisRecordInfo: EcgAnalysisRecordInfos,
    private val ecgReport: EcgReport,
    private val cardio: Cardiologist,
    private val processedWaveforms: List<AnalysisWaveform>
) {

    /**
     * Creates the page flow from the report definition and collects it.
     */
    suspend fun run() {
        // The page flow is cold, so nothing is built until this collect runs, and pages reach the
        // collector one at a time in emission order. Run suspends until every page is emitted, and
        // any exception from page creation or the collector propagates to the caller.
        service.reportPdfService.createAllPdfPagesFromDefinition(
            service.analysisId,
            analysisRecordInfo,
            ecgReport,
            cardio,
            processedWaveforms
        ).collect(PdfPageCollector(service))
    }
}
