/*
 * Turns each remote-report notification emitted by a flow into a snackbar. Because it is a
 * FlowCollector, it can be passed straight to collect. Each value is mapped to AppSnackbarVisuals
 * using getMessage and the notification's own level, wrapped in AppNotificationContent and handed
 * to the sender.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.telemedicineCenter.screens.pending_report_request.getMessage
import vet.inpulse.app.telemedicineCenter.viewModels.BaseTelemedicineRemoteReportNotification

internal class NotificationSnackbarCollector(
    private val snackbarSender: AppSnackbarSender,
) : FlowCollector<BaseTelemedicineRemoteReportNotification> {
    /**
     * Runs once per emitted notification, in emission order, with nothing filtered or merged.
     */
    override suspend fun emit(value: BaseTelemedicineRemoteReportNotification) {
        snackbarSender.send(
            content = AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = value.getMessage(),
                    level = value.level,
                ),
            ),
        )
    }
}
