/*
 * Function object that forwards each address string it receives to the view model's changeAddress.
 */
package vet.inpulse.app.registration.screens.establishments

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

internal class ChangeAddressAction(
	private val viewModel: EstablishmentProfileViewModel
) : (String) -> Unit {
	override fun invoke(address: String) = viewModel.changeAddress(address)
}
