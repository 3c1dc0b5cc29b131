/*
 * Maps each telemedicine-center detail notification to a localized message, choosing a string
 * resource in a when expression and loading it with the suspending Compose resources getString.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_email_not_valid
import zalnenex.app.generated.resources.error_unlink_device_linked_to_telemedicine_center
import zalnenex.app.generated.resources.error_unlink_last_organization_comodato
import zalnenex.app.generated.resources.no_emails_found
import zalnenex.app.generated.resources.org_telemedicine_unlinked_successfully
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineDetailNotification

private suspend fun getMessage(notification: OrgTelemedicineDetailNotification): String {
    // Of the six cases only the unlink success is not an error; the when must stay exhaustive
    // since its value is passed straight to getString.
    return getString(
        when (notification) {
            OrgTelemedicineDetailNotification.TelemedicineUnlinkedSuccessfully ->
                Res.string.org_telemedicine_unlinked_successfully

            OrgTelemedicineDetailNotification.DeviceLinkedToTelemedicineCentral ->
                Res.string.error_unlink_device_linked_to_telemedicine_center

            OrgTelemedicineDetailNotification.LastOrganizationComodato ->
                Res.string.error_unlink_last_organization_comodato

            // InvalidEmail and OrganizationNotFound reuse the same resources as the
            // notification-event mapping, so editing those strings changes both screens.
            OrgTelemedicineDetailNotification.InvalidEmail ->
                Res.string.error_email_not_valid

            OrgTelemedicineDetailNotification.OrganizationNotFound ->
                Res.string.error_org_not_found

            OrgTelemedicineDetailNotification.EmailNotFound ->
                Res.string.no_emails_found
        }
    )
}
