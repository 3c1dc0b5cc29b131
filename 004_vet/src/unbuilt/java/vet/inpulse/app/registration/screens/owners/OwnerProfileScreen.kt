/*
 * Looks up the localized text for each owner-profile notification from its string resource.
 * Because the lookup suspends, it must be called from a coroutine.
 */
package vet.inpulse.app.registration.screens.owners

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_delete_owner
import zalnenex.app.generated.resources.failed_to_load_owner
import zalnenex.app.generated.resources.failed_to_save_owner
import zalnenex.app.generated.resources.owner_saved
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.viewModels.owners.OwnerProfileNotification
import vet.inpulse.shared.log.LoggerInterface

/**
 * Logger for the owner profile screen, tagged with its name.
 */
private val logger: LoggerInterface = registrationLogModule.getLogger("OwnerProfileScreen")

/**
 * The when has no else branch, so a new OwnerProfileNotification case fails to compile until a
 * message is added here.
 */
internal suspend fun OwnerProfileNotification.getMessage(): String {
    return when (this) {
        OwnerProfileNotification.FailedToDelete -> getString(Res.string.failed_to_delete_owner)
        OwnerProfileNotification.FailedToLoad -> getString(Res.string.failed_to_load_owner)
        OwnerProfileNotification.FailedToSave -> getString(Res.string.failed_to_save_owner)
        OwnerProfileNotification.SavedSuccessfully -> getString(Res.string.owner_saved)
    }
}
