package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.utils.AppNotification

/**
 * Failures of the organization dashboard while loading the organization or changing its logo.
 */
sealed interface OrgDashboardControlNotification : AppNotification {
    /**
     * None of these overrides level, so each keeps the one AppNotification declares.
     */
    data object FailedToLoadOrgInfos : OrgDashboardControlNotification

    data object FailedToSaveLogo : OrgDashboardControlNotification

    data object FailedToDeleteLogo : OrgDashboardControlNotification
}
