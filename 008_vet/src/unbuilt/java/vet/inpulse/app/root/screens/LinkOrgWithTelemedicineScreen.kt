/*
 * Turns each outcome of linking an organization to telemedicine into text for the user. One
 * suspend extension maps every notification case to a string resource, then loads that resource's
 * localized text. It must be called from a coroutine because loading the resource suspends.
 */
package vet.inpulse.app.root.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_api_forbidden
import zalnenex.app.generated.resources.error_api_network
import zalnenex.app.generated.resources.error_api_not_found
import zalnenex.app.generated.resources.error_api_parse
import zalnenex.app.generated.resources.error_api_unauthorized
import zalnenex.app.generated.resources.error_api_unknown
import zalnenex.app.generated.resources.error_device_not_valid
import zalnenex.app.generated.resources.error_org_already_linked
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.success_telemedicine_linked
import zalnenex.app.generated.resources.telemedicine_invalid_reference_code
import zalnenex.app.generated.resources.telemedicine_link_not_available_for_this_org
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.LinkOrgWithTelemedicineNotification

/**
 * Suspends because getString loads the text for the current locale. The result is that text, not
 * the resource key.
 */
internal suspend fun LinkOrgWithTelemedicineNotification.getMessage(): String {
    // The when has no else branch and is used as a value, so it compiles only while every
    // notification case is listed here. A new case therefore needs a new mapping.
    val message = when (this) {
        LinkOrgWithTelemedicineNotification.OrgAlreadyLinked -> Res.string.error_org_already_linked
        LinkOrgWithTelemedicineNotification.NetworkError -> Res.string.error_api_network
        LinkOrgWithTelemedicineNotification.UnauthorizedError -> Res.string.error_api_unauthorized
        LinkOrgWithTelemedicineNotification.ForbiddenError -> Res.string.error_api_forbidden
        LinkOrgWithTelemedicineNotification.NotFoundError -> Res.string.error_api_not_found
        LinkOrgWithTelemedicineNotification.ParseError -> Res.string.error_api_parse
        LinkOrgWithTelemedicineNotification.UnknownError -> Res.string.error_api_unknown
        LinkOrgWithTelemedicineNotification.DeviceNotValid -> Res.string.error_device_not_valid
        LinkOrgWithTelemedicineNotification.OrgIdNotFound -> Res.string.error_org_not_found
        LinkOrgWithTelemedicineNotification.InvalidReferenceCode -> Res.string.telemedicine_invalid_reference_code
        LinkOrgWithTelemedicineNotification.TelemedicineLinkNotAvailableForThisOrg -> Res.string.telemedicine_link_not_available_for_this_org
        // This is the only success case; every other case maps to an error message.
        LinkOrgWithTelemedicineNotification.TelemedicineLinked -> Res.string.success_telemedicine_linked
    }.let { getString(it) }
    return message
}
