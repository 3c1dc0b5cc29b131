/*
 * Maps each organization notification event to a localized string resource and loads its text,
 * suspending during the lookup so it must be called from a coroutine.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_email_not_valid
import zalnenex.app.generated.resources.error_invite_email_already_invited_notification
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.org_email_registered_successfully
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationEvent

internal suspend fun OrgNotificationEvent.getMessage(): String {
    // The when yields a value and has no else branch, so it must cover every event kind; a new
    // kind will not compile until it gets a message here.
    val stringResource = when (this) {
        OrgNotificationEvent.EmailRegisteredSuccessfully ->
            Res.string.org_email_registered_successfully

        OrgNotificationEvent.AlreadyExists -> Res.string.error_invite_email_already_invited_notification
        OrgNotificationEvent.InvalidEmail -> Res.string.error_email_not_valid
        OrgNotificationEvent.OrganizationNotFound -> Res.string.error_org_not_found
    }
    return getString(stringResource)
}
