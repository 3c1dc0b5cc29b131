/*
 * Function object that forwards each registration string it receives to the view model's
 * changeRegistration.
 */
package vet.inpulse.app.registration.screens.establishments

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

internal class ChangeRegistrationAction(
	private val viewModel: EstablishmentProfileViewModel
) : (String) -> Unit {
	override fun invoke(registration: String) = viewModel.changeRegistration(registration)
}
