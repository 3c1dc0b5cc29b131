package vet.inpulse.app.root.screens.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_download_report_pdf
import zalnenex.app.generated.resources.failed_to_open_report_pdf
import zalnenex.app.generated.resources.generated_pdf
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.telemedControl.PdfReportNotification

/**
 * A suspend function, because getString resolves the resource outside composition. The when has no
 * else branch, so a new notification kind will not compile until it gets a message here.
 */
private suspend fun PdfReportNotification.getMessage() = when (this) {
    PdfReportNotification.GeneratedPdfReportPdf -> getString(Res.string.generated_pdf)
    PdfReportNotification.FailedToOpenPdfReportPdf -> getString(Res.string.failed_to_open_report_pdf)
    PdfReportNotification.FailedToDownloadPdfReportPdf -> getString(Res.string.failed_to_download_report_pdf)
}
