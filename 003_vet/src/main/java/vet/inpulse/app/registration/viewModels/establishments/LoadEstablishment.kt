/*
 * Loads one establishment by id into the profile view model's state flows, copying each stored
 * field into its editable flow and deriving the logo state. A load failure posts a notification
 * instead, and the loading flag is raised before the lookup and lowered after it.
 */
package vet.inpulse.app.registration.viewModels.establishments

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.LogoState
import kotlin.uuid.Uuid

internal suspend fun EstablishmentProfileViewModel.loadEstablishment(id: Uuid) {
    _loading.update { true }
    database.loadEstablishment(id)
        .onSuccess { establishment ->
            originalEntity.update { establishment }
            // A null result still sets originalEntity to null above, but leaves the editable
            // fields holding their previous values.
            if (establishment != null) {
                _syncError.update { establishment.syncError }
                _name.update { establishment.name }
                _address.update { establishment.address.orEmpty() }
                _registration.update { establishment.registration?.value.orEmpty() }
                _legalName.update { establishment.legalName.orEmpty() }
                _phone.update { establishment.phoneNumbers.firstOrNull().orEmpty() }
                _logoState.update {
                    val currentUrl = establishment.logoUrl
                    when {
                        // A blank URL such as "  " counts as no logo.
                        currentUrl != null && currentUrl.isNotBlank() -> {
                            LogoState.Ready(currentUrl)
                        }
                        else -> LogoState.NoLogo
                    }
                }
            }
        }
        .onFailure { emitNotification(EstablishmentProfileNotification.FailedToLoad)  }
    _loading.update { false }
}
