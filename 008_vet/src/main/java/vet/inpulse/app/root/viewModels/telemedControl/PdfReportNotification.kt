package vet.inpulse.app.root.viewModels.telemedControl

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Outcome of downloading a report PDF and opening it.
 */
sealed interface PdfReportNotification : AppNotification {
    /**
     * Success is a single object; the two failures below separate a failed download from a failed
     * open.
     */
    data object GeneratedPdfReportPdf : PdfReportNotification
    data object FailedToOpenPdfReportPdf : PdfReportNotification
    data object FailedToDownloadPdfReportPdf : PdfReportNotification
}
