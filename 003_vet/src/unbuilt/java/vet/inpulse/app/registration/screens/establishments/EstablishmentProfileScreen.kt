/*
 * Holds the package-wide logger and turns profile notifications into text for the user. getMessage
 * maps each of the four notification values handled here to its own string resource through
 * Compose resources. It is a suspend function because getString suspends.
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

/**
 * Shared by other files in this package, such as the logo crop flow, under the
 * EstablishmentProfileScreen tag.
 */
internal val logger = registrationLogModule.getLogger("EstablishmentProfileScreen")

internal suspend fun EstablishmentProfileNotification.getMessage(): String {
	return when (this) {
		EstablishmentProfileNotification.EstablishmentSaved -> getString(
			Res.string.establishment_saved
		)

		EstablishmentProfileNotification.FailedToDelete -> getString(
			Res.string.failed_to_delete_establishment
		)

		EstablishmentProfileNotification.FailedToLoad -> getString(
			Res.string.failed_to_load_establishment
		)

		EstablishmentProfileNotification.FailedToSave -> getString(
			Res.string.failed_to_save_establishment
		)
	}
}
