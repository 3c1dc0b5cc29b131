/*
 * Handles PDF report generation states. Each state is first published to the service's
 * ecgReportPdfState and then acted on. Error sends a failure notification, and Generating pauses
 * before the next state is collected. Generated copies the file to pdfPath, opens it and sends a
 * success notification.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import okio.FileSystem
import okio.Path

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.analysis.ecg.services.EcgAnalysisHandlerNotification
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindows

private class ReportPdfCollector(
    private val service: EcgAnalysisServiceImpl,
    private val pdfPath: Path
) : FlowCollector<EcgReportPdfState> {
    override suspend fun emit(value: EcgReportPdfState) {
        service.ecgReportPdfState.value = value
        when (value) {
            is EcgReportPdfState.Error -> {
                service.emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
            }

            EcgReportPdfState.Generating -> {
                // Because emit suspends here, the upstream flow is held back for 1000 ms on each
                // Generating state.
                delay(1000)
            }

            is EcgReportPdfState.Generated -> {
                try {
                    FileSystem.SYSTEM.copy(value.path, pdfPath)
                    service.resourceOpener.openFile(pdfPath)
                    service.emitNotification(EcgAnalysisHandlerNotification.GeneratedReportPdf)
                    // Returning here skips the fallback open below once the copy, the open and the
                    // notification have all succeeded.
                    return
                } catch (e: Exception) {
                    // Any exception from the copy, the open or the notification ends up here, so a
                    // failure notice is sent even when the copy itself succeeded.
                    service.logger.e(e) { "Failed to save file in path: $pdfPath" }
                    service.emitNotification(EcgAnalysisHandlerNotification.FailedToGeneratePdf)
                }
                // This runs only when the copy above failed, so the generated file is
                // still opened.
                service.resourceOpener.openFile(
                    copyToTemporaryFileIfWindows(
                        value.path, service.appSettings.tempData
                    )
                )
            }

            EcgReportPdfState.Idle -> Unit
        }
    }

}
