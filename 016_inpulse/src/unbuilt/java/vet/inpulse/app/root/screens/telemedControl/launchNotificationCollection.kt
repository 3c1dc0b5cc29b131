/*
 * Starts notification collection in a new coroutine of this scope and returns at once; collection
 * stops when the scope is cancelled.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private fun CoroutineScope.launchNotificationCollection(
    viewModel: TelemedicineCardiologistDetailViewModel,
    snackbarSender: AppSnackbarSender,
) {
    launch { collectNotifications(viewModel, snackbarSender) }
}
