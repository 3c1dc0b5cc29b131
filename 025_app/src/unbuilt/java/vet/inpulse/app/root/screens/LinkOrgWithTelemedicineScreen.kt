/*
 * Maps each notification the organization-telemedicine linking model can emit to a localized
 * message string.
 */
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
 * The when is an expression with no else branch, so it must cover every notification case; a new
 * case needs its string resource here before the code compiles. getString resolves the resource
 * for the current locale and suspends, so callers must be in a coroutine.
 */
private suspend fun LinkOrgWithTelemedicineNotification.getMessage(): String = getString(
    when (this) {
        // Shares its resource with the billing screen's mapping for the same case, as do the
        // not-found, linked and no-privileges cases.
        LinkOrgWithTelemedicineNotification.OrgAlreadyLinked ->
            Res.string.error_org_already_linked
        LinkOrgWithTelemedicineNotification.DeviceNotValid ->
            Res.string.error_device_not_valid
        LinkOrgWithTelemedicineNotification.OrgIdNotFound ->
            Res.string.error_org_not_found
        LinkOrgWithTelemedicineNotification.InvalidReferenceCode ->
            Res.string.telemedicine_invalid_reference_code
        LinkOrgWithTelemedicineNotification.TelemedicineLinked ->
            Res.string.success_telemedicine_linked
        LinkOrgWithTelemedicineNotification.MissingPaymentAccount ->
            Res.string.missing_payment_account
        LinkOrgWithTelemedicineNotification.NoPremiumPrivileges ->
            Res.string.forbidden_action
    }
)
