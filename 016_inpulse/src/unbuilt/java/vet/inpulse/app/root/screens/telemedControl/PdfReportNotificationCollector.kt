/*
 * Turns each PdfReportNotification emitted into a flow into a snackbar request, passing its
 * resolved message and level to the shared AppSnackbarSender.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.root.viewModels.telemedControl.PdfReportNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class PdfReportNotificationCollector(
    private val snackbarSender: AppSnackbarSender,
) : FlowCollector<PdfReportNotification> {
    /**
     * Suspends while getMessage loads the localized string, so the next emission waits for this
     * one.
     */
    override suspend fun emit(value: PdfReportNotification) {
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(value.getMessage(), level = value.level),
            ),
        )
    }
}
