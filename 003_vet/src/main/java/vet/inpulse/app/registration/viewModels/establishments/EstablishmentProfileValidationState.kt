/*
 * Records whether the establishment name is empty; the state counts as valid only when it is not.
 */
package vet.inpulse.app.registration.viewModels.establishments

import vet.inpulse.app.shared.utils.ValidationState

data class EstablishmentProfileValidationState(
    val nameEmpty: Boolean = false,
) : ValidationState {
    override val isValid: Boolean = !nameEmpty
}
