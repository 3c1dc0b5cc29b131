/*
 * Binds a calibration view model to a snackbar sender so that its notifications are shown as
 * snackbars.
 */
package vet.inpulse.app.deviceConfig.screens

import vet.inpulse.app.deviceConfig.viewModels.NibpCalibrationConfigViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private class NibpCalibrationNotificationsJob(
    private val viewModel: NibpCalibrationConfigViewModel,
    private val snackbarSender: AppSnackbarSender
) {
    /**
     * Returns only when the notification flow completes or the calling coroutine is cancelled.
     */
    suspend fun collectNotifications() {
        viewModel.notifications.collect(NibpCalibrationNotificationCollector(snackbarSender))
    }
}
