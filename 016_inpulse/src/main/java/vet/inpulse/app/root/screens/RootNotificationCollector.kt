/*
 * Routes each root notification to where it is shown: snackbar-type notifications go out through
 * the snackbar sender, while dialog-type ones set two Compose state flags that control which
 * dialog is visible. The collector keeps no state of its own beyond the sender and the two flags
 * passed in.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.root.viewModels.RootNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.NotificationType

class RootNotificationCollector(
    private val snackbarSender: AppSnackbarSenderImpl,
    private val showChangeAccessNotAvailableDialog: MutableState<Boolean>,
    private val showAccessOptionChangedDialog: MutableState<Boolean>,
) : FlowCollector<RootNotification> {
    override suspend fun emit(notification: RootNotification) {
        when (notification.type) {
            NotificationType.SNACKBAR -> {
                // The message comes from the notification, and its level is carried into the
                // snackbar visuals.
                snackbarSender.send(
                    content = AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = notification.getMessage(),
                            level = notification.level,
                        ),
                    ),
                )
            }
            NotificationType.DIALOG -> {
                // Both flags are reassigned on every dialog notification, so at most one is true
                // afterwards. A dialog notification that matches neither one clears both.
                showChangeAccessNotAvailableDialog.value =
                    notification == RootNotification.ChangeAccessNotAvailable
                showAccessOptionChangedDialog.value =
                    notification == RootNotification.AccessOptionChanged
            }
        }
    }
}
