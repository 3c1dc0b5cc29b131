/*
 * Maps each PdfReportNotification case to a generated Compose Multiplatform string resource and
 * loads its text with getString, suspending until the localized value is available.
 */
package vet.inpulse.app.root.screens.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_download_report_pdf
import zalnenex.app.generated.resources.failed_to_open_report_pdf
import zalnenex.app.generated.resources.generated_pdf

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.telemedControl.PdfReportNotification

// Resolves the localized snackbar text for a report notification.
internal suspend fun PdfReportNotification.getMessage(): String = getString(
    when (this) {
        // The when expression has no else branch, so these three cases cover the type, and a new
        // case must get its own resource here to compile.
        PdfReportNotification.FailedToDownloadPdfReportPdf -> Res.string.failed_to_download_report_pdf
        PdfReportNotification.FailedToOpenPdfReportPdf -> Res.string.failed_to_open_report_pdf
        PdfReportNotification.GeneratedPdfReportPdf -> Res.string.generated_pdf
    },
)
