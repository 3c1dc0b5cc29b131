/*
 * Turns each profile notification into a snackbar request: the message text and severity level are
 * copied into AppSnackbarVisuals, wrapped in AppNotificationContent and handed to the snackbar
 * sender.
 */
package vet.inpulse.app.registration.screens.veterinarians

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class NotificationSnackbarCollector(
    private val snackbarSender: AppSnackbarSender,
) : FlowCollector<VeterinarianProfileNotification> {
    /**
     * Called once per notification and one at a time, so the next notification waits until send
     * returns.
     */
    override suspend fun emit(value: VeterinarianProfileNotification) {
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = value.getMessage(),
                    level = value.level,
                ),
            ),
        )
    }
}
