/*
 * Events the veterinarian profile sends to its screen. SavedSuccessfully alone overrides level to
 * INFO, while the delete, load, save and unlink-from-user failures keep the default level of
 * AppNotification.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.shared.log.LogLevel

/**
 * What the veterinarian profile reports to its screen.
 */
sealed interface VeterinarianProfileNotification : AppNotification {
    data object FailedToDeleteVet : VeterinarianProfileNotification
    data object FailedToLoadVet : VeterinarianProfileNotification
    data object FailedToSaveVet : VeterinarianProfileNotification
    data object FailedToUnlinkVetFromUser : VeterinarianProfileNotification
    data object SavedSuccessfully : VeterinarianProfileNotification {
        override val level: LogLevel
            get() = LogLevel.INFO
    }
}
