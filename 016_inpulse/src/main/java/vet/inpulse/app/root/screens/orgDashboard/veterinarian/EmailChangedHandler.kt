/*
 * Wraps the view model as a string callback, so each edited email value goes straight to
 * onEmailChanged.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import vet.inpulse.app.root.viewModels.orgDashboard.InviteVetToOrganizationViewModel

internal class EmailChangedHandler(
    private val viewModel: InviteVetToOrganizationViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onEmailChanged(value)
    }
}
