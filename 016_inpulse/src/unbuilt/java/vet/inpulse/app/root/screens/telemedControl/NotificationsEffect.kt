/*
 * Forwards view model notification events to the snackbar sender, turning each event's message and
 * level into snackbar visuals, one send per event in emission order.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineCenterDetailsViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

private class NotificationsEffect(
    private val viewModel: TelemedicineCenterDetailsViewModel,
    private val snackbarSender: AppSnackbarSender,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Launching in the given scope lets invoke return at once while collection goes on for as
        // long as that scope is active.
        scope.launch {
            viewModel.notifications.collect { event ->
                snackbarSender.send(
                    AppNotificationContent(
                        snackbarVisuals = AppSnackbarVisuals(
                            message = event.getMessage(),
                            level = event.level,
                        ),
                    )
                )
            }
        }
    }
}
