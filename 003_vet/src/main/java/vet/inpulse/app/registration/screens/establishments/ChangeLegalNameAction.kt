/*
 * Function object that forwards each legal name string it receives to the view model's
 * changeLegalName.
 */
package vet.inpulse.app.registration.screens.establishments

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

internal class ChangeLegalNameAction(
	private val viewModel: EstablishmentProfileViewModel
) : (String) -> Unit {
	override fun invoke(legalName: String) = viewModel.changeLegalName(legalName)
}
