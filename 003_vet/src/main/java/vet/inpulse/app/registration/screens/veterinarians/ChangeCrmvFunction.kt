/*
 * Adapts the view model's changeCrmv into a (String) -> Unit callback that forwards each string
 * unchanged.
 */
package vet.inpulse.app.registration.screens.veterinarians

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel

internal class ChangeCrmvFunction(
    private val viewModel: VeterinarianProfileViewModel,
) : (String) -> Unit {
    override operator fun invoke(crmv: String) = viewModel.changeCrmv(crmv)
}
