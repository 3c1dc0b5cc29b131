/*
 * Turns a flow of telemedicine cardiologist notifications into app snackbars by returning a
 * collector that passes each emitted notification to the supplied snackbar sender.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCardiologistDetailNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * The collector keeps no state except the captured sender. The sender is called inside emit, so it
 * runs in the collecting coroutine, in emission order.
 */
private fun TelemedicineCardiologistNotificationCollector(
    snackbarSender: AppSnackbarSender,
): FlowCollector<TelemedicineCardiologistDetailNotification> {
    // Each notification becomes one snackbar, carrying its message and its level as the visual
    // level.
    return FlowCollector { notification ->
        snackbarSender.send(
            content = AppNotificationContent(
                AppSnackbarVisuals(
                    message = notification.getMessage(),
                    level = notification.level,
                )
            )
        )
    }
}
