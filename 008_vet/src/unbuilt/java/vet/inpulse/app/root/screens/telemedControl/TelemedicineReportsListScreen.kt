/*
 * Maps each TelemedicineReportsNotification to its localized text through Compose Multiplatform
 * resources. Because the when is used as an expression, it must cover every notification case
 * before the chosen string resource is loaded.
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

/**
 * Suspends because getString loads resources asynchronously, so it must be called from a
 * coroutine.
 */
suspend fun TelemedicineReportsNotification.getMessage(): String {
    val message = when (this) {
        TelemedicineReportsNotification.FailedToDownloadReportPdf -> Res.string.failed_to_download_report_pdf
        TelemedicineReportsNotification.FailedToOpenReportPdf -> Res.string.failed_to_open_report_pdf
        TelemedicineReportsNotification.GeneratedReportPdf -> Res.string.generated_pdf
        TelemedicineReportsNotification.CardiologistNotFound -> Res.string.error_cardiologist_not_found
        // Cardiologist and organization membership failures map to separate strings.
        TelemedicineReportsNotification.CardiologistNotPartTelemedicineCenter ->
            Res.string.error_cardiologist_not_part_of_center
        TelemedicineReportsNotification.OrganizationNotFound -> Res.string.error_organization_not_found
        TelemedicineReportsNotification.OrganizationNotPartTelemedicineCenter -> Res.string.error_organization_not_part_of_center
    }
    // Resolved against the current resource environment when called, so the text follows the
    // language active at that moment.
    return getString(message)
}
