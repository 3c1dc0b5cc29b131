/*
 * Suspends while collecting the view model's notifications, sending each one as a snackbar through
 * a NotificationCollector.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineCenterDetailViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal suspend fun collectNotificationsEffect(
    viewModel: OrgTelemedicineCenterDetailViewModel,
    snackbarSender: AppSnackbarSender
) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    viewModel.notifications.collect(NotificationCollector(snackbarSender))
}
