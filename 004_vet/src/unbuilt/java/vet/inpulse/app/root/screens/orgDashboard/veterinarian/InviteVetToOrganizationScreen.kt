/*
 * Turns each outcome of inviting a veterinarian to an organization into a localized message by
 * mapping the notification to a string resource and resolving it with the Compose resources
 * getString call.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_invite_not_found
import zalnenex.app.generated.resources.error_invite_user_already_invited
import zalnenex.app.generated.resources.error_invite_user_already_member
import zalnenex.app.generated.resources.error_invite_user_email_not_specified
import zalnenex.app.generated.resources.error_org_not_found
import zalnenex.app.generated.resources.org_failed_to_send_invite
import zalnenex.app.generated.resources.org_invite_sent_successfully
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.root.viewModels.orgDashboard.OrgInviteVetNotification

/**
 * Suspending because getString loads the resource text; the when has no else branch, so each
 * notification case needs its own mapping here.
 */
private suspend fun OrgInviteVetNotification.getMessage() = getString(
    when (this) {
        OrgInviteVetNotification.FailedToSendInviteToVet -> Res.string.org_failed_to_send_invite
        OrgInviteVetNotification.InvitedVetSuccessfully -> Res.string.org_invite_sent_successfully
        // From here on, cases map to error_ resources instead of org_ ones, so one notification
        // type carries both the send result and the rejection reason.
        OrgInviteVetNotification.AlreadyInvited -> Res.string.error_invite_user_already_invited
        OrgInviteVetNotification.AlreadyMember -> Res.string.error_invite_user_already_member
        OrgInviteVetNotification.EmailNotSpecified -> Res.string.error_invite_user_email_not_specified
        OrgInviteVetNotification.OrganizationNotFound -> Res.string.error_org_not_found
        OrgInviteVetNotification.InviteNotFound -> Res.string.error_invite_not_found
    }
)
