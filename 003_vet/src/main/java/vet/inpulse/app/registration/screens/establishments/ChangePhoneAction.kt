/*
 * Function object that forwards each phone string it receives to the view model's changePhone.
 */
package vet.inpulse.app.registration.screens.establishments

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

internal class ChangePhoneAction(
	private val viewModel: EstablishmentProfileViewModel
) : (String) -> Unit {
	override fun invoke(phone: String) = viewModel.changePhone(phone)
}
