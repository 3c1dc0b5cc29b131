/*
 * Listens to the reports view model's notification stream and shows each notification as a
 * snackbar, using its localized message and its own level. Calling invoke only launches a
 * collector in the given scope and then returns, so forwarding lasts as long as that scope.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportsViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

private class TelemedicineReportsNotificationsEffect(
    private val viewModel: TelemedicineReportsViewModel,
    private val snackbarSender: AppSnackbarSender,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        // Forwards every view model notification to the snackbar
        scope.launch {
            // Notifications are handled one at a time inside collect, so a slow message lookup
            // delays the ones after it.
            viewModel.notifications.collect {
                AppNotificationContent(
                    AppSnackbarVisuals(
                        message = it.getMessage(),
                        level = it.level,
                    )
                ).also { content ->
                    snackbarSender.send(content)
                }
            }
        }
    }
}
