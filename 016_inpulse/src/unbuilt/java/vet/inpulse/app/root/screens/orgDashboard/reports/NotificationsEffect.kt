/*
 * Builds a suspend effect that, when run in a coroutine scope, starts forwarding the report view
 * model's notifications to the snackbar sender.
 */
package vet.inpulse.app.root.screens.orgDashboard.reports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.orgDashboard.OrganizationReportDetailViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private fun notificationsEffect(
    viewModel: OrganizationReportDetailViewModel,
    snackbarSender: AppSnackbarSender
): suspend CoroutineScope.() -> Unit = {
    launch {
        viewModel.notifications.collect(SnackbarNotificationCollector(snackbarSender = snackbarSender))
    }
}
