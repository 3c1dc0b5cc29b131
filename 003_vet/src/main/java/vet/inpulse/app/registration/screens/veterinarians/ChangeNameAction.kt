/*
 * Adapts the view model's changeName into a (String) -> Unit object, so each edited name goes
 * straight to the view model.
 */
package vet.inpulse.app.registration.screens.veterinarians

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

internal class ChangeNameAction(
    private val viewModel: VeterinarianProfileViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.changeName(name)
    }
}
