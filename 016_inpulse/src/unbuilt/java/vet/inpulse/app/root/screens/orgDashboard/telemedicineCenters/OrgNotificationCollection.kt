/*
 * Bridges organization notification events to the snackbar: a coroutine launched in the receiver
 * scope collects each event, resolves its localized message, pairs it with the event's level and
 * hands the result to the sender.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.root.viewModels.orgDashboard.OrgNotificationViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal fun CoroutineScope.collectOrgNotifications(
    viewModel: OrgNotificationViewModel,
    snackbarSender: AppSnackbarSender
) {
    // Collection lasts until the scope is cancelled, and events are handled strictly in order
    // because the next one is taken only after this block returns.
    launch {
        viewModel.notifications.collect { event ->
            val message = event.getMessage()

            val visuals = AppSnackbarVisuals(
                message = message,
                level = event.level
            )
            val content = AppNotificationContent(visuals)

            snackbarSender.send(content)
        }
    }
}
