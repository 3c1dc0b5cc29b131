/*
 * Adapts the view model's changeEmail into a (String) -> Unit object that forwards each value it
 * receives unchanged.
 */
package vet.inpulse.app.registration.screens.veterinarians

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

internal class ChangeEmailAction(
    private val viewModel: VeterinarianProfileViewModel,
) : (String) -> Unit {
    override fun invoke(email: String) {
        viewModel.changeEmail(email)
    }
}
