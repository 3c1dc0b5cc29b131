/*
 * Zero-argument function object that asks the view model to save on each call.
 */
package vet.inpulse.app.registration.screens.establishments

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel

internal class SaveEstablishmentAction(
	private val viewModel: EstablishmentProfileViewModel
) : () -> Unit {
	override fun invoke() = viewModel.save()
}
