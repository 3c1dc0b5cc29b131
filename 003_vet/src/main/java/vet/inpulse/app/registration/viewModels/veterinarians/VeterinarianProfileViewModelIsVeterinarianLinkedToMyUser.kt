/*
 * True only when the vet's user id is non-null and equals the current user id parsed as a UUID.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import kotlin.uuid.Uuid
import vet.inpulse.shared.utils.toUuidOrNull

internal fun VeterinarianProfileViewModel.isVeterinarianLinkedToMyUser(
    currentUserId: String,
    vetUserId: Uuid?
): Boolean {
    return vetUserId?.let {
        currentUserId.toUuidOrNull() == it
    } ?: false
}
