/*
 * Tracks report PDF generation from idle through generating to generated, or to an error carrying
 * a message.
 */
package vet.inpulse.app.root.viewModels.telemedControl

sealed interface ReportPdfState {
    data object Idle : ReportPdfState
    data object Generating : ReportPdfState
    data object Generated : ReportPdfState
    data class Error(val message: String) : ReportPdfState
}
