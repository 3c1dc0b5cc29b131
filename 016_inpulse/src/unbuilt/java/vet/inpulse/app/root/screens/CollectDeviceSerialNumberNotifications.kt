/*
 * Sends each view-model notification to the snackbar sender with its resolved message and level.
 */
package vet.inpulse.app.root.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.CreateNewOrgDeviceSerialNumberViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal fun CoroutineScope.collectDeviceSerialNumberNotifications(
    viewModel: CreateNewOrgDeviceSerialNumberViewModel,
    snackbarSender: AppSnackbarSender,
) {
    // Returns at once; collection runs in a child coroutine until this scope is cancelled.
    launch {
        // Each notification is fully handled before the next is collected, so snackbars keep
        // emission order.
        viewModel.notifications.collect { notification ->
            snackbarSender.send(
                AppNotificationContent(
                    AppSnackbarVisuals(
                        message = notification.getMessage(),
                        level = notification.level,
                    ),
                ),
            )
        }
    }
}
