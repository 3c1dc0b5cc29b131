/*
 * Function object that forwards each name string it receives to the view model's changeName.
 */
package vet.inpulse.app.registration.screens.establishments

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

internal class ChangeNameAction(
	private val viewModel: EstablishmentProfileViewModel
) : (String) -> Unit {
	override fun invoke(name: String) = viewModel.changeName(name)
}
