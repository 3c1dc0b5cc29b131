/*
 * Passes the view model's notification events on to the snackbar sender, turning each into
 * localized visuals inside a coroutine launched on the context scope, whose Job is returned.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.root.viewModels.orgDashboard.OrgVeterinarianDetailViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

context(scope: CoroutineScope)
private fun collectNotifications(
    viewModel: OrgVeterinarianDetailViewModel,
    snackbarSender: AppSnackbarSender,
) = scope.launch {
    // Events are handled one at a time, and the next is not taken until getMessage and send both
    // return.
    viewModel.notifications.collect { event ->
        val message = event.getMessage()
        val visuals = AppSnackbarVisuals(message = message, level = event.level)
        snackbarSender.send(
            AppNotificationContent(visuals),
        )
    }
}
