/*
 * Exposes the view model's send action as a no-argument callback; every call triggers sendInvite
 * once.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import vet.inpulse.app.root.viewModels.orgDashboard.InviteVetToOrganizationViewModel

internal class SendInviteHandler(
    private val viewModel: InviteVetToOrganizationViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendInvite()
    }
}
