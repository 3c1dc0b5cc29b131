/*
 * Holds owner-profile validation flags; isValid is true only when the name is not empty and the
 * email is not invalid.
 */
package vet.inpulse.app.registration.viewModels.owners

import vet.inpulse.app.shared.utils.ValidationState

data class OwnerProfileValidationState(
    val nameEmpty: Boolean = false,
    val emailInvalid: Boolean = false,
) : ValidationState {
    override val isValid: Boolean = !nameEmpty && !emailInvalid
}
