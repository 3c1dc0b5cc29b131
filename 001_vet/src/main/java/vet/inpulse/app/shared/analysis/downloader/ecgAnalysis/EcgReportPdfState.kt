/*
 * Models PDF report generation as idle, generating, or finished with a result, where failure also
 * carries a message.
 */
package vet.inpulse.app.shared.analysis.downloader.ecgAnalysis

sealed interface EcgReportPdfState {
    data object Idle : EcgReportPdfState
    data object Generating : EcgReportPdfState
    data class Generated(val result: BuildEcgReportPdfResult) : EcgReportPdfState
    data class Error(val result : BuildEcgReportPdfResult,val message: String) : EcgReportPdfState
}
