/*
 * Events the owner profile sends to its screen. SavedSuccessfully alone overrides level to INFO,
 * and the delete, load and save failures keep the default level of AppNotification.
 */
package vet.inpulse.app.registration.viewModels.owners

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * What the owner profile reports to its screen.
 */
sealed interface OwnerProfileNotification : AppNotification {
    data object FailedToDelete : OwnerProfileNotification
    data object FailedToLoad : OwnerProfileNotification
    data object FailedToSave : OwnerProfileNotification
    data object SavedSuccessfully : OwnerProfileNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
