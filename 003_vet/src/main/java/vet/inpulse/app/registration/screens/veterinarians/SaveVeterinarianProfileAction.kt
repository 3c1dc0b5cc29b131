/*
 * No-argument function object that forwards each invocation to the profile view model's save call.
 */
package vet.inpulse.app.registration.screens.veterinarians

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

internal class SaveVeterinarianProfileAction(
    private val viewModel: VeterinarianProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
