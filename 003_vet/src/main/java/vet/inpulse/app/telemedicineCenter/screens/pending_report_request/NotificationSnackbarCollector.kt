/*
 * Turns each remote report notification from a flow into an app snackbar, copying its message and
 * level into AppSnackbarVisuals wrapped in AppNotificationContent.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification

internal class NotificationSnackbarCollector(
    private val snackbarSender: AppSnackbarSender,
) : FlowCollector<BaseTelemedicineRemoteReportNotification> {
    /**
     * Suspends as long as snackbarSender.send does, so a sequential upstream flow waits before
     * delivering the next notification.
     */
    override suspend fun emit(value: BaseTelemedicineRemoteReportNotification) =
        snackbarSender.send(
            AppNotificationContent(
                AppSnackbarVisuals(
                    value.getMessage(),
                    level = value.level,
                )
            )
        )
}
