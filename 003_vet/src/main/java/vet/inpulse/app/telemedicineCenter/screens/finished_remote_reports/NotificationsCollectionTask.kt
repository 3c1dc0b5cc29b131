/*
 * Forwards the detail view model's notifications flow into a NotificationSnackbarCollector built
 * around the given snackbar sender.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportDetailViewModel

/**
 * Task which will collect notification from ViewModel to present them into Snackbar.
 */
internal class NotificationsCollectionTask(
    private val viewModel: TelemedicineFinishedRemoteReportDetailViewModel,
    private val snackbarSender: AppSnackbarSender,
) {
    /**
     * collect returns only when the flow completes or the coroutine is cancelled, so any code
     * after a call to this task waits until then.
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit = viewModel.notifications
        .collect(
            NotificationSnackbarCollector(
                snackbarSender = snackbarSender,
            ),
        )
}
