/*
 * Events a reports screen can emit: a report PDF was generated, or failed to download or open; or
 * a chosen cardiologist or organization does not exist or does not belong to the center.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Outcomes of generating and downloading a telemedicine center's monthly reports.
 */
sealed interface TelemedicineReportsNotification : AppNotification {
    data object FailedToDownloadReportPdf : TelemedicineReportsNotification
    data object FailedToOpenReportPdf : TelemedicineReportsNotification
    data object GeneratedReportPdf : TelemedicineReportsNotification
    data object CardiologistNotFound : TelemedicineReportsNotification
    data object CardiologistNotPartTelemedicineCenter : TelemedicineReportsNotification
    data object OrganizationNotFound : TelemedicineReportsNotification
    data object OrganizationNotPartTelemedicineCenter : TelemedicineReportsNotification
}
