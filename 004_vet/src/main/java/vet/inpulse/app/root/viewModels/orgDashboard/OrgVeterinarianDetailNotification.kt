package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Failures of the organization's veterinarian screens.
 */
sealed interface OrgVeterinarianDetailNotification : AppNotification {
    /**
     * The sole outcome here; it keeps the level AppNotification declares.
     */
    data object FailedToLoadVeterinariansList : OrgVeterinarianDetailNotification
}
