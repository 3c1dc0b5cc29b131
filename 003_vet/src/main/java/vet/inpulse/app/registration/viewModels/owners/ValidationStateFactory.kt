/*
 * Suspend callable that builds a validation state from the name and email flags, in that order.
 */
package vet.inpulse.app.registration.viewModels.owners

internal class ValidationStateFactory :
    suspend (Boolean, Boolean) -> OwnerProfileValidationState {
    override suspend fun invoke(name: Boolean, email: Boolean) =
        OwnerProfileValidationState(name, email)
}
