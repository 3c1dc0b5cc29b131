/*
 * Starts a child coroutine in the receiving scope that keeps turning notifications into snackbars,
 * so the caller returns at once; collection stops when that scope is cancelled.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.root.viewModels.orgDashboard.InviteVetToOrganizationViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private fun CoroutineScope.observeNotifications(
    viewModel: InviteVetToOrganizationViewModel,
    snackbarSender: AppSnackbarSender
) {
    launch {
        collectNotifications(viewModel, snackbarSender)
    }
}
