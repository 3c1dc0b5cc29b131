/*
 * Builds a suspend block that, when run, collects the view model's notification flow and shows
 * each notification through a snackbar collector.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.root.viewModels.telemedControl.InviteCardiologistToTelemedicineViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal fun CollectInviteCardiologistToTelemedicineNotifications(
    viewModel: InviteCardiologistToTelemedicineViewModel,
    snackbarSender: AppSnackbarSender
): suspend CoroutineScope.() -> Unit {
    return {
        // collect suspends until the flow completes, so this block needs its own coroutine.
        viewModel.notifications.collect(InviteCardiologistToTelemedicineNotificationSnackbarCollector(snackbarSender))
    }
}
