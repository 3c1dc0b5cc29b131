/*
 * Maps veterinarian profile notifications to localized messages and defines a logger shared across
 * this module.
 */
package vet.inpulse.app.registration.screens.veterinarians

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_delete_veterinarian
import zalnenex.app.generated.resources.failed_to_load_veterinarian
import zalnenex.app.generated.resources.failed_to_save_veterinarian
import zalnenex.app.generated.resources.failed_to_unlink_veterinarian_from_user
import zalnenex.app.generated.resources.veterinarian_saved
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.getRegistrationLogModule
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileNotification

/**
 * Top-level and internal, so any code in the module can log under the VeterinarianProfileScreen
 * name.
 */
internal val logger = getRegistrationLogModule().getLogger("VeterinarianProfileScreen")

/**
 * Suspends while getString reads resources; the exhaustive when means each notification case needs
 * an explicit message.
 */
private suspend fun VeterinarianProfileNotification.getMessage(): String = when (this) {
    VeterinarianProfileNotification.FailedToDeleteVet -> getString(Res.string.failed_to_delete_veterinarian)
    VeterinarianProfileNotification.FailedToLoadVet -> getString(Res.string.failed_to_load_veterinarian)
    VeterinarianProfileNotification.FailedToSaveVet -> getString(Res.string.failed_to_save_veterinarian)
    VeterinarianProfileNotification.SavedSuccessfully -> getString(Res.string.veterinarian_saved)
    VeterinarianProfileNotification.FailedToUnlinkVetFromUser -> getString(Res.string.failed_to_unlink_veterinarian_from_user)
}
