/*
 * Turns each of the six telemedicine-center detail notifications into a localized message, one
 * reporting a successful unlink and the others failures.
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
 * As with the organization event mapper, each call suspends on getString. The when has no else
 * branch, so adding a notification case requires its string here before the code compiles.
 */
private suspend fun OrgTelemedicineDetailNotification.getMessage(): String = when (this) {
    OrgTelemedicineDetailNotification.TelemedicineUnlinkedSuccessfully -> getString(Res.string.org_telemedicine_unlinked_successfully)
    OrgTelemedicineDetailNotification.DeviceLinkedToTelemedicineCentral -> getString(Res.string.error_unlink_device_linked_to_telemedicine_center)
    OrgTelemedicineDetailNotification.OrganizationNotFound -> getString(Res.string.error_org_not_found)
    // EmailNotFound uses the no_emails_found resource, so editing that string changes this message
    // as well.
    OrgTelemedicineDetailNotification.EmailNotFound -> getString(Res.string.no_emails_found)
    OrgTelemedicineDetailNotification.InvalidEmail -> getString(Res.string.error_email_not_valid)
    OrgTelemedicineDetailNotification.LastOrganizationComodato -> getString(Res.string.error_unlink_last_organization_comodato)
}
