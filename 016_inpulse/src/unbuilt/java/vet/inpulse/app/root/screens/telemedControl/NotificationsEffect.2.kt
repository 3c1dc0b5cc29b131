/*
 * Relays the view model's notification flow to snackbars: collectNotifications, called with a
 * CoroutineScope receiver, launches one coroutine that collects the notifications and hands each
 * one to a PdfReportNotificationCollector.
 */
package vet.inpulse.app.root.screens.telemedControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.telemedControl.TelemedicineReportDetailViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private class NotificationsEffect(
    private val viewModel: TelemedicineReportDetailViewModel,
    private val snackbarSender: AppSnackbarSender,
) {
    fun CoroutineScope.collectNotifications() {
        launch {
            viewModel.notifications.collect(PdfReportNotificationCollector(snackbarSender))
        }
    }
}
