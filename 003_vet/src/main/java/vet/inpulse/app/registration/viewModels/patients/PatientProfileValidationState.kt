/*
 * Records which required patient fields are empty; a default instance, with both flags false, is
 * valid.
 */
package vet.inpulse.app.registration.viewModels.patients

import vet.inpulse.app.shared.utils.ValidationState

data class PatientProfileValidationState(
    val nameEmpty: Boolean = false,
    val speciesEmpty: Boolean = false,
) : ValidationState {
    override val isValid: Boolean = !nameEmpty && !speciesEmpty
}
