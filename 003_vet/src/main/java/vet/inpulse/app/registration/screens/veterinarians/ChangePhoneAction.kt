/*
 * Adapts the view model's changePhone into a (String) -> Unit object that passes every phone value
 * through unchanged.
 */
package vet.inpulse.app.registration.screens.veterinarians

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

internal class ChangePhoneAction(
    private val viewModel: VeterinarianProfileViewModel,
) : (String) -> Unit {
    override fun invoke(phone: String) {
        viewModel.changePhone(phone)
    }
}
