/*
 * Feeds the detail view model's notifications to a collector wrapping the snackbar sender,
 * suspending until collection ends or is cancelled.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private suspend fun collectNotifications(
    viewModel: TelemedicineCardiologistDetailViewModel,
    snackbarSender: AppSnackbarSender,
) {
    viewModel.notifications
        .collect(TelemedicineCardiologistNotificationCollector(snackbarSender))
}
