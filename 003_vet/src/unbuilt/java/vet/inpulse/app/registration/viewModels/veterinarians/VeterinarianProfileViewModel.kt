/*
 * Loads a veterinarian record into per-field state flows for a profile screen, keeps the loaded
 * record in originalEntity, and tracks the veterinarians tied to a user id. loadVeterinarian fills
 * the name, registration, contact, signature and user-id flows from one database read.
 * UserIdCollector turns each user id into a running database subscription that mirrors its list
 * into veterinariansFromUser.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.shared.utils.toUuidOrNull

internal class VeterinarianProfileViewModel {
    private suspend fun loadVeterinarian(id: Uuid) {
        // The loading flag is raised before the read and cleared after both the success and
        // failure branches have run.
        _loading.update { true }
        database.loadVeterinarian(id).onSuccess { vet ->
            originalEntity.update { vet }

            // A successful read that yields null still sets originalEntity to null but leaves
            // every field flow at its previous value.
            vet?.let { loaded ->
                _name.update { loaded.name }
                _crmv.update { loaded.professionalRegistration?.value }
                _syncError.update { loaded.syncError }
                _email.update { loaded.email ?: "" }
                // Only the first phone number is shown, and an empty list gives an empty string.
                _phone.update { loaded.phoneNumbers.firstOrNull() ?: "" }
                _signatureState.update {
                    // A missing or blank URL such as " " becomes NoLogo, so Ready always carries a
                    // non-blank URL.
                    loaded.signatureUrl?.takeIf { url -> url.isNotBlank() }?.let { url ->
                        LogoState.Ready(url)
                    } ?: LogoState.NoLogo
                }
                _veterinarianUserId.update { loaded.userId }
            }
        }.onFailure {
            emitNotification(VeterinarianProfileNotification.FailedToLoadVet)
        }
        _loading.update { false }
    }

    // A veterinarian without a linked user is editable by anyone.
    private suspend fun canEdit(
        currentUserId: String,
        vetUserId: Uuid?,
    ): Boolean {
        // A current user id that does not parse gives null, so a linked veterinarian is then not
        // editable.
        return vetUserId?.equals(currentUserId.toUuidOrNull()) ?: true
    }

    private fun onUploadProgress(progress: UploadProgress) {
        _signatureState.update { LogoState.Uploading(progress) }
    }

    private val _name = MutableStateFlow<String?>(null)
    private val _crmv = MutableStateFlow<String?>(null)
    private val _phone = MutableStateFlow<String?>(null)
    private val _email = MutableStateFlow<String?>(null)
    private val _veterinarianUserId = MutableStateFlow<Uuid?>(null)

    val originalEntity = MutableStateFlow<Veterinarian?>(null)

    private inner class UserIdCollector : FlowCollector<String?> {
        override suspend fun emit(userId: String?) {
            // A null user id clears the list and starts no subscription.
            if (userId == null) return veterinariansFromUser.update { emptyList() }

            // The collect call suspends for as long as the database flow emits, so this emit does
            // not return while it is subscribed.
            database
                .observeVeterinariansFromUser(userId.toUuid())
                .collect(VeteransCollector())
        }

        inner class VeteransCollector : FlowCollector<List<Veterinarian>> {
            override suspend fun emit(value: List<Veterinarian>) {
                veterinariansFromUser.update { value }
            }
        }
    }
}
