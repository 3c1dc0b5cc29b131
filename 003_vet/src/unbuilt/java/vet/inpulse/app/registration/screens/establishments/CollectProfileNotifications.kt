/*
 * Forwards each notification from the view model to the snackbar sender, suspending for as long as
 * the notifications flow keeps emitting.
 */
package vet.inpulse.app.registration.screens.establishments

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private suspend fun collectProfileNotifications(
    viewModel: EstablishmentProfileViewModel,
    snackbarSender: AppSnackbarSender,
) {
    viewModel.notifications.collect(SnackbarNotificationCollector(snackbarSender))
}
