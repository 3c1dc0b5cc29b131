/*
 * Adapts the view model's invite cancellation into a string callback, passing each received value
 * unchanged to cancelInvite.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import vet.inpulse.app.root.viewModels.orgDashboard.InviteVetToOrganizationViewModel

internal class CancelInviteHandler(
    private val viewModel: InviteVetToOrganizationViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.cancelInvite(value)
    }
}
