/*
 * Looks up the localized text for each establishment-profile notification from its matching string
 * resource. The lookup suspends, so callers must run it inside a coroutine rather than directly in
 * composition.
 */
package vet.inpulse.app.registration.screens.establishments

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.establishment_saved
import zalnenex.app.generated.resources.failed_to_delete_establishment
import zalnenex.app.generated.resources.failed_to_load_establishment
import zalnenex.app.generated.resources.failed_to_save_establishment
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileNotification
import vet.inpulse.shared.log.LoggerInterface

/**
 * Logger tagged with the screen name, taken from the registration log module.
 */
private val logger: LoggerInterface = registrationLogModule.getLogger("EstablishmentProfileScreen")

/**
 * The when has no else branch, so every case of EstablishmentProfileNotification must be listed;
 * adding a new case stops compilation until it gets a message here.
 */
internal suspend fun EstablishmentProfileNotification.getMessage(): String {
    return when (this) {
        EstablishmentProfileNotification.EstablishmentSaved -> getString(Res.string.establishment_saved)
        EstablishmentProfileNotification.FailedToDelete -> getString(Res.string.failed_to_delete_establishment)
        EstablishmentProfileNotification.FailedToLoad -> getString(Res.string.failed_to_load_establishment)
        EstablishmentProfileNotification.FailedToSave -> getString(Res.string.failed_to_save_establishment)
    }
}
