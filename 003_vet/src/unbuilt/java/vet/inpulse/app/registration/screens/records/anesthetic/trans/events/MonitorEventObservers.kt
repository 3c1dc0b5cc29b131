/*
 * Starts three independent collectors in the given scope, and each runs until that scope is
 * cancelled. A deleted signal and a saved signal both leave the screen by popping the navigator.
 * Each notification event becomes a snackbar that carries its message and level. Each call adds
 * another set of collectors.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * Reacts to the one-shot flows of [MonitorEventProfileViewModel]: pops the navigator once the
 * event is deleted or saved, and forwards notifications to the snackbar.
 */
private fun CoroutineScope.observeMonitorEvents(
    viewModel: MonitorEventProfileViewModel,
    navigator: Navigator,
    snackbarSender: AppSnackbarSender,
) {
    // Separate launches stop a suspended collector on one flow from blocking the other flows.
    launch { viewModel.onDeleted.collect { navigator.pop() } }
    launch { viewModel.onSaved.collect { navigator.pop() } }
    launch {
        // Events are handled one at a time in arrival order, and the next one is taken only after
        // send returns.
        viewModel.notifications.collect { event ->
            snackbarSender.send(
                AppNotificationContent(
                    snackbarVisuals = AppSnackbarVisuals(
                        message = event.getMessage(),
                        type = event.level,
                    ),
                ),
            )
        }
    }
}
