/*
 * Turns profile notifications into localized messages and creates the logger this screen writes
 * to.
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
import vet.inpulse.shared.log.LoggerInterface

/**
 * Created once, when this file's top-level values are first initialized. The tag labels every
 * entry from this screen.
 */
private val logger: LoggerInterface = getRegistrationLogModule().getLogger(tag = "VeterinarianProfileScreen")

/**
 * Suspends because getString loads the resource asynchronously. The when has no else branch, so
 * every notification case must be matched here or the code will not compile.
 */
private suspend fun VeterinarianProfileNotification.getMessage(): String = when (this) {
    VeterinarianProfileNotification.SavedSuccessfully -> getString(resource = Res.string.veterinarian_saved)
    VeterinarianProfileNotification.FailedToDeleteVet -> getString(resource = Res.string.failed_to_delete_veterinarian)
    VeterinarianProfileNotification.FailedToSaveVet -> getString(resource = Res.string.failed_to_save_veterinarian)
    VeterinarianProfileNotification.FailedToLoadVet -> getString(resource = Res.string.failed_to_load_veterinarian)
    VeterinarianProfileNotification.FailedToUnlinkVetFromUser -> getString(resource = Res.string.failed_to_unlink_veterinarian_from_user)
}
