/*
 * Turns each leak-test notification into a snackbar request. The message comes from getMessage and
 * the level is copied from the notification. The result is wrapped in AppSnackbarVisuals inside
 * AppNotificationContent, in the same way as the calibration collector.
 */
package vet.inpulse.app.deviceConfig.screens

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.deviceConfig.viewModels.NibpConfigNotification
import vet.inpulse.app.deviceConfig.viewModels.getMessage
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class NibpLeakTestNotificationCollector(private val snackbarSender: AppSnackbarSender) :
    FlowCollector<NibpConfigNotification> {
    /**
     * Collection waits here until send returns before it takes the next notification.
     */
    override suspend fun emit(value: NibpConfigNotification) {
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = value.getMessage(),
                    level = value.level
                )
            )
        )
    }

}
