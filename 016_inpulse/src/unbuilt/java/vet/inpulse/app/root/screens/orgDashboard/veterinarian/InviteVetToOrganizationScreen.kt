/*
 * Chooses a generated string resource for each invite notification case and loads its localized
 * text through getString. Because getString suspends, callers such as the snackbar collector must
 * run in a coroutine. The when has no else branch, so it compiles as an expression only while it
 * covers every case of the notification type.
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

// Resolves the localized snackbar text for a notification.
internal suspend fun OrgInviteVetNotification.getMessage() = getString(
    when (this) {
        OrgInviteVetNotification.FailedToSendInviteToVet -> Res.string.org_failed_to_send_invite
        OrgInviteVetNotification.InvitedVetSuccessfully -> Res.string.org_invite_sent_successfully
        // Already invited and already a member get separate texts, so the user can tell a pending
        // invite apart from an existing membership.
        OrgInviteVetNotification.AlreadyInvited -> Res.string.error_invite_user_already_invited
        OrgInviteVetNotification.AlreadyMember -> Res.string.error_invite_user_already_member
        OrgInviteVetNotification.EmailNotSpecified -> Res.string.error_invite_user_email_not_specified
        OrgInviteVetNotification.OrganizationNotFound -> Res.string.error_org_not_found
        OrgInviteVetNotification.InviteNotFound -> Res.string.error_invite_not_found
    }
)
