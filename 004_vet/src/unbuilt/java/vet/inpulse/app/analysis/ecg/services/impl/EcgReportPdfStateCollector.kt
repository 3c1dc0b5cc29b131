/*
 * Mirrors each report PDF state into the service and reacts to its outcome. A generated PDF is
 * opened from pdfPath and success is notified, while an error state or a failure to open notifies
 * that generation failed. Generating and Idle change only the stored state.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import okio.Path
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen

internal class EcgReportPdfStateCollector(
    private val service: EcgAnalysisServiceImpl,
    private val pdfPath: Path
) : FlowCollector<EcgReportPdfState> {
    override suspend fun emit(pdfState: EcgReportPdfState) {
        // The state is stored before any reaction, so observers see Generated even if opening the
        // file then throws.
        service.ecgReportPdfState.update { pdfState }

        when (pdfState) {
            is EcgReportPdfState.Generated -> {
                try {
                    service.resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                        pdfPath,
                        service.appSettings.tempData,
                        service.appSettings.fileSystem
                    )

                    service.emitNotification(
                        EcgAnalysisHandlerNotification.GeneratedReportPdf
                    )
                } catch (e: Exception) {
                    // Any exception from opening is logged and reported as a generation failure
                    // instead of propagating to the flow.
                    service.logger.e(e) { "Failed to open file in path: $pdfPath" }
                    service.emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                }
            }
            is EcgReportPdfState.Error -> {
                service.emitNotification(
                    EcgAnalysisHandlerNotification.FailedToGeneratePdf
                )
            }
            EcgReportPdfState.Generating, EcgReportPdfState.Idle -> Unit
        }
    }
}
