/*
 * Routes each root notification, by its type, either to the snackbar sender or to the two dialog
 * visibility states.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.root.viewModels.RootNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.NotificationType

internal class RootNotificationCollector(
    private val snackbarSender: AppSnackbarSenderImpl,
    private val showChangeAccessNotAvailableDialog: MutableState<Boolean>,
    private val showAccessOptionChangedDialog: MutableState<Boolean>,
) : FlowCollector<RootNotification> {
    override suspend fun emit(notification: RootNotification) {
        when (notification.type) {
            NotificationType.SNACKBAR -> {
                // Wraps the notification's message and level into snackbar content and hands it to
                // the shared sender.
                snackbarSender.send(
                    AppNotificationContent(
                        AppSnackbarVisuals(
                            message = notification.getMessage(),
                            level = notification.level
                        )
                    )
                )
            }

            NotificationType.DIALOG -> {
                // Both flags are assigned on every dialog notification, so at most one is true:
                // ChangeAccessNotAvailable sets only the first, AccessOptionChanged only the
                // second, and any other dialog notification hides both.
                showChangeAccessNotAvailableDialog.value =
                    notification == RootNotification.ChangeAccessNotAvailable
                showAccessOptionChangedDialog.value =
                    notification == RootNotification.AccessOptionChanged
            }
        }
    }
}
