/*
 * Maps each detail-screen notification to its localized text from the generated Compose resources.
 * getString suspends while it reads the resource, which is why this mapper and its caller
 * NotificationCollector are suspend functions.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_email_not_valid
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.error_unlink_device_linked_to_telemedicine_center
import zalnenex.app.generated.resources.error_unlink_last_organization_comodato
import zalnenex.app.generated.resources.no_emails_found
import zalnenex.app.generated.resources.org_telemedicine_unlinked_successfully

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineDetailNotification

// Resolves the localized snackbar text for a notification.
internal suspend fun OrgTelemedicineDetailNotification.getMessage(): String {
    // The when is used as an expression and has no else branch, so it compiles only while every
    // OrgTelemedicineDetailNotification case has a branch. A new case added without a branch here
    // breaks the build.
    return when (this) {
        OrgTelemedicineDetailNotification.OrganizationNotFound ->
            getString(Res.string.error_org_not_found)

        OrgTelemedicineDetailNotification.TelemedicineUnlinkedSuccessfully ->
            getString(Res.string.org_telemedicine_unlinked_successfully)

        OrgTelemedicineDetailNotification.LastOrganizationComodato ->
            getString(Res.string.error_unlink_last_organization_comodato)

        OrgTelemedicineDetailNotification.InvalidEmail ->
            getString(Res.string.error_email_not_valid)

        OrgTelemedicineDetailNotification.EmailNotFound ->
            getString(Res.string.no_emails_found)

        OrgTelemedicineDetailNotification.DeviceLinkedToTelemedicineCentral ->
            getString(Res.string.error_unlink_device_linked_to_telemedicine_center)
    }
}
