/*
 * Reacts to report PDF generation states: every state is stored on the service, a finished PDF is
 * opened through the resource opener and announced, and errors or open failures raise a failure
 * notification.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import okio.Path
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen

// Mirrors each PDF state into the service and opens the PDF once it has been generated
private class ReportPdfStateCollector(
    private val service: EcgAnalysisServiceImpl,
    private val pdfPath: Path,
) : FlowCollector<EcgReportPdfState> {
    override suspend fun emit(pdfState: EcgReportPdfState) {
        // Stored before branching, so the service's state reflects Generated even when opening the
        // file later fails.
        service.ecgReportPdfState.update { pdfState }
        when (pdfState) {
            is EcgReportPdfState.Generated -> {
                try {
                    service.resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                        pdfPath,
                        service.appSettings.tempData,
                        service.appSettings.fileSystem,
                    )
                } catch (e: Exception) {
                    service.logger.e(e) { "Failed to open file in path: $pdfPath" }
                    service.emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                    // Returning here skips the success notification, so a PDF that could not be
                    // opened is reported only as a failure.
                    return
                }
                // Reached only after the file opened; a throwing success notification falls back
                // to the failure notification.
                try {
                    service.emitNotification(EcgAnalysisHandlerNotification.GeneratedReportPdf)
                } catch (e: Exception) {
                    service.logger.e(e) { "Failed to open file in path: $pdfPath" }
                    service.emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                }
            }
            // Generating needs nothing beyond the stored state.
            EcgReportPdfState.Generating -> {}
            is EcgReportPdfState.Error -> {
                service.emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
            }
        }
    }
}
