/*
 * Shows each view model notification as a snackbar by collecting the notifications flow with a
 * NotificationSnackbarCollector; it suspends until that flow completes or the coroutine is
 * cancelled.
 */
package vet.inpulse.app.registration.screens.veterinarians

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal suspend fun collectNotifications(
    viewModel: VeterinarianProfileViewModel,
    snackbarSender: AppSnackbarSender,
) {
    viewModel.notifications.collect(
        collector = NotificationSnackbarCollector(
            snackbarSender = snackbarSender,
        ),
    )
}
