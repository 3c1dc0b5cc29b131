package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_email_not_valid
import zalnenex.app.generated.resources.error_invite_email_already_invited_notification
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.org_email_registered_successfully
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationEvent

/**
 * Suspends because Compose Multiplatform getString loads resources asynchronously, so call it from
 * a coroutine. The when is exhaustive with no else branch, so a new event type must get a string
 * here or compilation fails.
 */
private suspend fun OrgNotificationEvent.getMessage(): String =
    when (this) {
        // Only the success case; the other three map to error strings.
        OrgNotificationEvent.EmailRegisteredSuccessfully -> getString(Res.string.org_email_registered_successfully)
        OrgNotificationEvent.AlreadyExists -> getString(Res.string.error_invite_email_already_invited_notification)
        OrgNotificationEvent.InvalidEmail -> getString(Res.string.error_email_not_valid)
        OrgNotificationEvent.OrganizationNotFound -> getString(Res.string.error_org_not_found)
    }
