/*
 * Binds a leak-test view model to a snackbar sender, routing its notifications into snackbars.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpLeakTestConfigViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private class NibpLeakTestNotificationsJob(
    private val viewModel: NibpLeakTestConfigViewModel,
    private val snackbarSender: AppSnackbarSender
) {
    /**
     * Returns only when the flow completes or the calling coroutine is cancelled.
     */
    suspend fun collectNotifications() {
        viewModel.notifications.collect(NibpLeakTestNotificationCollector(snackbarSender))
    }
}
