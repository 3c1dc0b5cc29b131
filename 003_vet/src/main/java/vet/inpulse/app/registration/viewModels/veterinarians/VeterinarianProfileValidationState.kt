/*
 * Holds error flags for a veterinarian profile form and derives overall validity from them.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import vet.inpulse.app.shared.utils.ValidationState

data class VeterinarianProfileValidationState(
    val nameEmpty: Boolean = false,
    val emailInvalid: Boolean = false,
) : ValidationState {
    /**
     * Set once at construction, so copy() recomputes it; the all-false defaults give true.
     */
    override val isValid: Boolean = !(nameEmpty || emailInvalid)
}
