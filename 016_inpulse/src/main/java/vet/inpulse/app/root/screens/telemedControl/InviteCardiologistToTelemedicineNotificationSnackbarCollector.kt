/*
 * Bridges invite notifications to snackbars: each one is turned into localized text by getMessage,
 * wrapped with its level in snackbar visuals, and passed to the sender.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

// Shows each notification as a snackbar with the notification's log level.
internal fun InviteCardiologistToTelemedicineNotificationSnackbarCollector(
    snackbarSender: AppSnackbarSender
): FlowCollector<InviteCardiologistToTelemedicineNotification> {
    // The lambda is the suspending emit, so it can await the string lookup. Collection is
    // sequential, so each send call returns before the next notification is handled.
    return FlowCollector { event ->
        val message = getMessage(event)
        snackbarSender.send(
            AppNotificationContent(
                AppSnackbarVisuals(message, level = event.level)
            )
        )
    }
}
