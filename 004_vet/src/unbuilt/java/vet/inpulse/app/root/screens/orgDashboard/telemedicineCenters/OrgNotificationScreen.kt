/*
 * Turns an organization notification event into user-facing text by picking a string resource per
 * event and loading it through Compose Multiplatform resources.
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
 * Suspends because getString loads the resource text asynchronously.
 */
private suspend fun getMessage(event: OrgNotificationEvent): String {
    // As a value, this when must be exhaustive, so each new event needs a branch; three of the
    // four map to error strings.
    return getString(
        when (event) {
            OrgNotificationEvent.EmailRegisteredSuccessfully ->
                Res.string.org_email_registered_successfully

            OrgNotificationEvent.AlreadyExists ->
                Res.string.error_invite_email_already_invited_notification

            OrgNotificationEvent.InvalidEmail ->
                Res.string.error_email_not_valid

            OrgNotificationEvent.OrganizationNotFound ->
                Res.string.error_org_not_found
        }
    )
}
