/*
 * Forwards notifications from the NIBP record profile view model to the app snackbar sender,
 * wrapping each message and its level in snackbar visuals.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

private class NibpRecordProfileNotificationCollector(
    private val viewModel: NibpRecordProfileViewModel,
    private val snackbarSender: AppSnackbarSender,
) {
    /**
     * Each notification becomes exactly one snackbar, carrying the message text and the
     * notification's level as its status.
     */
    suspend fun collectNotifications() {
        // Collection handles notifications one at a time, in order, and keeps the caller suspended
        // until the flow ends or the calling coroutine is cancelled.
        viewModel.notifications.collect { notification ->
            snackbarSender.send(
                AppNotificationContent(
                    snackbarVisuals = AppSnackbarVisuals(
                        message = notification.getMessage(),
                        status = notification.level,
                    ),
                ),
            )
        }
    }
}
