/*
 * Turns each organization notification event into the text shown to the user, loaded from
 * localized string resources.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_email_not_valid
import zalnenex.app.generated.resources.error_invite_email_already_invited_notification
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.org_email_registered_successfully
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationEvent

/**
 * Suspends because getString loads the resource, so callers need a coroutine. The when is used as
 * an expression with no else branch, so it compiles only while every OrgNotificationEvent case is
 * listed, and a new event needs a message here.
 */
private suspend fun OrgNotificationEvent.getMessage(): String =
    when (this) {
        OrgNotificationEvent.OrganizationNotFound -> getString(Res.string.error_org_not_found)
        OrgNotificationEvent.InvalidEmail -> getString(Res.string.error_email_not_valid)
        OrgNotificationEvent.AlreadyExists -> getString(Res.string.error_invite_email_already_invited_notification)
        OrgNotificationEvent.EmailRegisteredSuccessfully -> getString(Res.string.org_email_registered_successfully)
    }
