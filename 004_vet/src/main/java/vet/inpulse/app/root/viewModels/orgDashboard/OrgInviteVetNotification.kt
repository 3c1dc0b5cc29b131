package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Outcomes of inviting a veterinarian to the organization by e-mail; all go to the snackbar, and
 * only the successful invite is not an error.
 */
sealed interface OrgInviteVetNotification : AppNotification {
    /**
     * This is the only outcome here that overrides level, to INFO, so a successful invite is not
     * reported as an error. The rest keep the level AppNotification declares.
     */
    data object InvitedVetSuccessfully : OrgInviteVetNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object EmailNotSpecified : OrgInviteVetNotification

    data object AlreadyMember : OrgInviteVetNotification

    data object AlreadyInvited : OrgInviteVetNotification

    data object InviteNotFound : OrgInviteVetNotification

    data object OrganizationNotFound : OrgInviteVetNotification

    data object FailedToSendInviteToVet : OrgInviteVetNotification
}
