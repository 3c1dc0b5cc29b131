/*
 * Runs notification collection in a new child coroutine of the receiving scope, so the caller
 * returns at once and collection stops when that scope is cancelled.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineCenterDetailViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private fun CoroutineScope.launchNotificationsEffect(
    viewModel: OrgTelemedicineCenterDetailViewModel,
    snackbarSender: AppSnackbarSender
) {
    launch { collectNotificationsEffect(viewModel, snackbarSender) }
}
