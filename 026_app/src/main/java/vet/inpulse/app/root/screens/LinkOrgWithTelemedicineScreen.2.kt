package vet.inpulse.app.root.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_device_not_valid
import zalnenex.app.generated.resources.error_org_already_linked
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.forbidden_action
import zalnenex.app.generated.resources.missing_payment_account
import zalnenex.app.generated.resources.success_telemedicine_linked
import zalnenex.app.generated.resources.telemedicine_invalid_reference_code
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.LinkOrgWithTelemedicineNotification

/**
 * Maps each notification to its localized text; the when has no else branch, so adding a
 * notification type fails compilation until it gets a string here.
 */
private suspend fun LinkOrgWithTelemedicineNotification.getMessage(): String = getString(
    when (this) {
        LinkOrgWithTelemedicineNotification.TelemedicineLinked -> Res.string.success_telemedicine_linked
        LinkOrgWithTelemedicineNotification.InvalidReferenceCode -> Res.string.telemedicine_invalid_reference_code
        LinkOrgWithTelemedicineNotification.DeviceNotValid -> Res.string.error_device_not_valid
        LinkOrgWithTelemedicineNotification.OrgIdNotFound -> Res.string.error_org_not_found
        LinkOrgWithTelemedicineNotification.OrgAlreadyLinked -> Res.string.error_org_already_linked
        LinkOrgWithTelemedicineNotification.MissingPaymentAccount -> Res.string.missing_payment_account
        // Missing premium privileges reuses the generic forbidden-action text rather than a
        // dedicated message.
        LinkOrgWithTelemedicineNotification.NoPremiumPrivileges -> Res.string.forbidden_action
    }
)
