/*
 * Collects root notifications and routes each one by its type. Snackbar notifications become
 * snackbar content that carries the notification's message and level, and that content goes to the
 * snackbar sender. Dialog notifications instead set two shared Compose states, which decide which
 * of two dialogs is shown.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.root.viewModels.RootNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.NotificationType

private class RootNotificationCollector5<T>(
    private val snackbarSender: AppSnackbarSenderImpl,
    private val showChangeAccessNotAvailableDialog: MutableState<Boolean>,
    private val showAccessOptionChangedDialog: MutableState<Boolean>,
) : FlowCollector<RootNotification> {
    override suspend fun emit(value: RootNotification) {
        when (value.type) {
            NotificationType.SNACKBAR ->
                snackbarSender.send(
                    content =
                        AppNotificationContent(
                            snackbarVisuals =
                                AppSnackbarVisuals(
                                    message = value.getMessage(),
                                    level = value.level,
                                ),
                        ),
                )

            NotificationType.DIALOG -> {
                // Both flags are rewritten on every dialog notification, so at most one ends up
                // true. ChangeAccessNotAvailable shows its dialog and hides the other,
                // AccessOptionChanged does the reverse, and any other dialog notification clears
                // both.
                showChangeAccessNotAvailableDialog.value =
                    value == RootNotification.ChangeAccessNotAvailable
                showAccessOptionChangedDialog.value =
                    value == RootNotification.AccessOptionChanged
            }
        }
    }
}
