/*
 * Turns each telemedicine-detail notification into user-facing text by picking its string resource
 * and then loading the localized string.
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

/**
 * Suspends because getString loads resource text asynchronously; being private at top level, it
 * can only be called from within this file.
 */
private suspend fun OrgTelemedicineDetailNotification.getMessage(): String {
    // The when is used as an expression and has no else branch, so it must cover every
    // notification case, and adding a case without a mapping stops compilation; the chosen
    // resource key then goes to getString.
    return when (this) {
        OrgTelemedicineDetailNotification.OrganizationNotFound -> Res.string.error_org_not_found
        OrgTelemedicineDetailNotification.EmailNotFound -> Res.string.no_emails_found
        OrgTelemedicineDetailNotification.InvalidEmail -> Res.string.error_email_not_valid
        OrgTelemedicineDetailNotification.LastOrganizationComodato -> Res.string.error_unlink_last_organization_comodato
        OrgTelemedicineDetailNotification.DeviceLinkedToTelemedicineCentral -> Res.string.error_unlink_device_linked_to_telemedicine_center
        OrgTelemedicineDetailNotification.TelemedicineUnlinkedSuccessfully -> Res.string.org_telemedicine_unlinked_successfully
    }.let { getString(it) }
}
