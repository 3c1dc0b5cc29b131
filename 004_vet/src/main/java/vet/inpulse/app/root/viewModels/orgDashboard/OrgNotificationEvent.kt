package vet.inpulse.app.root.viewModels.orgDashboard

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * Outcomes of registering an e-mail that receives the organization's notifications; only the
 * successful registration is not an error.
 */
sealed interface OrgNotificationEvent : AppNotification {
    /**
     * Overrides level to INFO. The failure outcomes below keep the level AppNotification declares,
     * so they report as errors.
     */
    data object EmailRegisteredSuccessfully : OrgNotificationEvent {
        override val level: LogLevel
            get() = LogLevel.INFO
    }

    data object InvalidEmail : OrgNotificationEvent

    data object AlreadyExists : OrgNotificationEvent

    data object OrganizationNotFound : OrgNotificationEvent
}
