/*
 * Turns events list notifications into snackbar content and hands each one to a snackbar sender.
 * Every notification keeps its own message and level. Only a deleted-event notification also gets
 * the undo label as its action and a callback into the view model. The message text comes from the
 * list screen's getMessage mapping, so snackbar wording follows that mapping.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListNotification
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventsListViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class MonitorEventsListNotificationCollector(
    private val undoMessage: String,
    private val snackbarSender: AppSnackbarSender,
    private val viewModel: MonitorEventsListViewModel,
) : FlowCollector<MonitorEventsListNotification> {
    override suspend fun emit(value: MonitorEventsListNotification) {
        // Only MonitorEventDeleted is matched by type. Every other notification falls to the else
        // branch and carries no action label or callback.
        when (value) {
            // A deleted event gets an undo action that restores it.
            is MonitorEventsListNotification.MonitorEventDeleted -> {
                val notification = AppNotificationContent(
                    snackbarVisuals = AppSnackbarVisuals(
                        message = value.getMessage(),
                        actionLabel = undoMessage,
                        notificationLevel = value.level,
                    ),
                    onAction = { viewModel.restoreDeletedEvent() },
                )
                snackbarSender.send(notification = notification)
            }

            else -> {
                val notification = AppNotificationContent(
                    snackbarVisuals = AppSnackbarVisuals(
                        message = value.getMessage(),
                        notificationLevel = value.level,
                    ),
                )
                snackbarSender.send(notification = notification)
            }
        }
    }
}
