/*
 * Turns veterinarian profile notifications into user-facing text by mapping each case to a string
 * resource and loading it. The mapping is a suspend extension because resource loading suspends,
 * so callers must use it from a coroutine.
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
 * Logger tagged with the screen name and taken from the registration log module.
 */
private val logger: LoggerInterface = registrationLogModule.getLogger("VeterinarianProfileScreen")

/**
 * As a when expression with no else branch, this must cover every notification case, so adding a
 * case requires adding its string here.
 */
internal suspend fun VeterinarianProfileNotification.getMessage(): String = when (this) {
    VeterinarianProfileNotification.FailedToDeleteVet -> getString(Res.string.failed_to_delete_veterinarian)
    VeterinarianProfileNotification.FailedToLoadVet -> getString(Res.string.failed_to_load_veterinarian)
    VeterinarianProfileNotification.FailedToSaveVet -> getString(Res.string.failed_to_save_veterinarian)
    VeterinarianProfileNotification.SavedSuccessfully -> getString(Res.string.veterinarian_saved)
    VeterinarianProfileNotification.FailedToUnlinkVetFromUser -> getString(Res.string.failed_to_unlink_veterinarian_from_user)
}
