/*
 * Suspends while collecting the detail view model's notifications flow, turning each notification
 * into a snackbar through a NotificationSnackbarCollector.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestDetailViewModel

internal class CollectNotificationsAction(
    private val viewModel: TelemedicinePendingReportRequestDetailViewModel,
    private val snackbarSender: AppSnackbarSender,
) {
    /**
     * The call returns only when the flow completes or the calling coroutine is cancelled.
     */
    suspend operator fun invoke() =
        viewModel.notifications.collect(
            collector = NotificationSnackbarCollector(
                snackbarSender = snackbarSender,
            )
        )
}
