/*
 * Connects a flow of remote report notifications to the app's snackbar sender, so that collecting
 * the flow with this collector turns each emitted notification into one snackbar send.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification

// Shows each report notification as a snackbar at the notification's log level.
internal class PendingReportNotificationCollector(
    private val snackbarSender: AppSnackbarSender
) : FlowCollector<BaseTelemedicineRemoteReportNotification> {
    override suspend fun emit(value: BaseTelemedicineRemoteReportNotification) {
        val message = value.getMessage()
        // The message and level are wrapped in AppSnackbarVisuals and then in
        // AppNotificationContent before being handed to the sender.
        snackbarSender.send(AppNotificationContent(AppSnackbarVisuals(message, level = value.level)))
    }
}
