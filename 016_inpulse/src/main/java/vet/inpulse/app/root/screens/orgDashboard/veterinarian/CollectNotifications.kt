/*
 * Stays suspended for as long as it collects the view model's notifications into snackbars, so
 * callers should run it in its own coroutine.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import vet.inpulse.app.root.viewModels.orgDashboard.InviteVetToOrganizationViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal suspend inline fun collectNotifications(
    viewModel: InviteVetToOrganizationViewModel,
    snackbarSender: AppSnackbarSender
) {
    viewModel.notifications.collect(
        InviteNotificationCollector(snackbarSender)
    )
}
