/*
 * Turns each PDF report notification from a flow into a snackbar request that carries its message
 * text and level.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.root.viewModels.telemedControl.PdfReportNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

private class SnackbarNotificationCollector(
    private val snackbarSender: AppSnackbarSender
) : FlowCollector<PdfReportNotification> {
    /**
     * Called once per emitted value, in order; flow collection is sequential, so the next
     * notification is not delivered until this send returns.
     */
    override suspend fun emit(value: PdfReportNotification) {
        snackbarSender.send(
            AppNotificationContent(
                AppSnackbarVisuals(
                    message = value.getMessage(),
                    level = value.level
                )
            )
        )
    }
}
