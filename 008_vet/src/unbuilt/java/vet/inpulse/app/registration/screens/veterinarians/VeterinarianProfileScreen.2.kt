/*
 * Maps each veterinarian profile notification to its localized message text, and sets up the
 * logger for this screen.
 */
package vet.inpulse.app.registration.screens.veterinarians

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_delete_veterinarian
import zalnenex.app.generated.resources.failed_to_load_veterinarian
import zalnenex.app.generated.resources.failed_to_save_veterinarian
import zalnenex.app.generated.resources.failed_to_unlink_veterinarian_from_user
import zalnenex.app.generated.resources.veterinarian_saved

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileNotification
import vet.inpulse.shared.log.LoggerInterface

/**
 * Top-level and private, so one logger tagged VeterinarianProfileScreen is created once and shared
 * by the whole file.
 */
private val logger: LoggerInterface = registrationLogModule.getLogger("VeterinarianProfileScreen")

/**
 * Suspends because getString loads the resource for the current locale, so it can only be called
 * from a coroutine.
 */
private suspend fun VeterinarianProfileNotification.getMessage(): String {
    // There is no else branch, so a new VeterinarianProfileNotification case fails to compile
    // until it is mapped here.
    return when (this) {
        VeterinarianProfileNotification.FailedToDeleteVet -> getString(Res.string.failed_to_delete_veterinarian)
        VeterinarianProfileNotification.FailedToLoadVet -> getString(Res.string.failed_to_load_veterinarian)
        VeterinarianProfileNotification.FailedToSaveVet -> getString(Res.string.failed_to_save_veterinarian)
        VeterinarianProfileNotification.SavedSuccessfully -> getString(Res.string.veterinarian_saved)
        VeterinarianProfileNotification.FailedToUnlinkVetFromUser -> getString(Res.string.failed_to_unlink_veterinarian_from_user)
    }
}
