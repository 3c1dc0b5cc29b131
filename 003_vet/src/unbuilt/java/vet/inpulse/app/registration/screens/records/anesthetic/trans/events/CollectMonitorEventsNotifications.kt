/*
 * Feeds every notification from the events list view model into a snackbar collector built from
 * the given undo label and sender.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private suspend fun MonitorEventsListViewModel.collectNotifications(
    undoMessage: String,
    snackbarSender: AppSnackbarSender,
) {
    // Suspends for as long as the flow emits, handing values to the collector one at a time.
    notifications.collect(
        collector = MonitorEventsListNotificationCollector(
            undoMessage = undoMessage,
            snackbarSender = snackbarSender,
            viewModel = this,
        )
    )
}
