/*
 * Events the establishment profile sends to its screen. EstablishmentSaved is the one success and
 * overrides level to INFO, while the three failures keep the level AppNotification gives by
 * default.
 */
package vet.inpulse.app.registration.viewModels.establishments

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * What the establishment profile reports to its screen.
 */
sealed interface EstablishmentProfileNotification : AppNotification {
    data object EstablishmentSaved : EstablishmentProfileNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
    data object FailedToDelete : EstablishmentProfileNotification
    data object FailedToLoad : EstablishmentProfileNotification
    data object FailedToSave : EstablishmentProfileNotification
}
