/*
 * Connects the list view model's notification flow to the snackbar sender by collecting it with a
 * new collector built from the given undo label and sender.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

internal class MonitorDrugInfusionsListNotificationObserver(
    private val viewModel: MonitorDrugInfusionsListViewModel,
    private val undoMessage: String,
    private val snackbarSender: AppSnackbarSender,
) {
    /**
     * Suspends while the flow is being collected, so cancel the calling coroutine to stop it.
     */
    suspend fun observe() {
        viewModel.notifications.collect(
            MonitorDrugInfusionsListNotificationCollector(
                undoMessage = undoMessage,
                snackbarSender = snackbarSender,
                viewModel = viewModel,
            ),
        )
    }
}
