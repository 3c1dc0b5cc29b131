/*
 * Two export states: either nothing is running or a PDF export is in progress.
 */
package vet.inpulse.app.shared.utils

sealed interface PdfExportState{
    data object Idle: PdfExportState
    data object Exporting: PdfExportState
}
