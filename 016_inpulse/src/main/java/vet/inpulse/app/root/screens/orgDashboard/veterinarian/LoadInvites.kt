/*
 * Suspends while the view model loads its pending invites; it passes no other arguments.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import vet.inpulse.app.root.viewModels.orgDashboard.InviteVetToOrganizationViewModel

private suspend inline fun loadInvites(
    viewModel: InviteVetToOrganizationViewModel
) {
    viewModel.loadPendingInvites()
}
