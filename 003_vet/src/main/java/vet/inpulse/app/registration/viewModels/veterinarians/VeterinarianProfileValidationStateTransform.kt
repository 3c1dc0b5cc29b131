/*
 * Packs the name and email invalid flags, in that order, into a VeterinarianProfileValidationState
 * without checking or changing them.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

internal class VeterinarianProfileValidationStateTransform {
    suspend operator fun invoke(isNameInvalid: Boolean, isEmailInvalid: Boolean): VeterinarianProfileValidationState {
        return VeterinarianProfileValidationState(
            isNameInvalid,
            isEmailInvalid,
        )
    }
}
