/*
 * Models PDF report generation as idle, generating, generated with an okio path, or failed with a
 * message.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

import okio.Path

sealed interface EcgReportPdfState {
    data object Idle : EcgReportPdfState
    data object Generating : EcgReportPdfState
    data class Generated(val result: BuildEcgReportPdfResult, val path: Path) : EcgReportPdfState
    /**
     * Both outcome states keep the build result.
     */
    data class Error(val result: BuildEcgReportPdfResult, val message: String) : EcgReportPdfState
}
