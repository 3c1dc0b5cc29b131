/*
 * Maps each report notification to a string resource and loads that string, giving the text shown
 * to the user for it. Since getString is a suspend call, the message can only be resolved inside a
 * coroutine, as the notifications effect does while collecting. The when is used as an expression
 * with no else branch, so every notification case needs its own branch here for the code to
 * compile. The notification's level is not read here, so callers must take the severity from the
 * notification itself.
 */
package vet.inpulse.app.root.screens.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_cardiologist_not_found
import zalnenex.app.generated.resources.error_cardiologist_not_part_of_center
import zalnenex.app.generated.resources.error_organization_not_found
import zalnenex.app.generated.resources.error_organization_not_part_of_center
import zalnenex.app.generated.resources.failed_to_download_report_pdf
import zalnenex.app.generated.resources.failed_to_open_report_pdf
import zalnenex.app.generated.resources.generated_pdf

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification.CardiologistNotFound
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification.CardiologistNotPartTelemedicineCenter
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification.FailedToDownloadReportPdf
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification.FailedToOpenReportPdf
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification.GeneratedReportPdf
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification.OrganizationNotFound
import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsNotification.OrganizationNotPartTelemedicineCenter

// Resolves the localized text shown for a notification
suspend fun TelemedicineReportsNotification.getMessage(): String = getString(
    resource = when (this) {
        // Download and open failures get separate messages, so the user can tell which step
        // failed.
        FailedToDownloadReportPdf -> Res.string.failed_to_download_report_pdf
        FailedToOpenReportPdf -> Res.string.failed_to_open_report_pdf
        // The only success case here, giving a confirmation rather than an error.
        GeneratedReportPdf -> Res.string.generated_pdf
        // Cardiologist and organization problems each split into not found versus not part of the
        // center.
        CardiologistNotFound -> Res.string.error_cardiologist_not_found
        CardiologistNotPartTelemedicineCenter -> Res.string.error_cardiologist_not_part_of_center
        OrganizationNotFound -> Res.string.error_organization_not_found
        OrganizationNotPartTelemedicineCenter -> Res.string.error_organization_not_part_of_center
    },
)
