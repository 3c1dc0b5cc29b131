/*
 * Turns each billing-info notification from the flow into a snackbar request, with the event's
 * message and level going into AppSnackbarVisuals wrapped in AppNotificationContent.
 */
package vet.inpulse.app.root.screens

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.root.viewModels.OrgBillingInfosNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

private class NotificationCollector(
    private val snackbarSender: AppSnackbarSender,
) : FlowCollector<OrgBillingInfosNotification> {
    override suspend fun emit(event: OrgBillingInfosNotification) {
        val message = getMessage(event)
        // The flow waits for emit to return before delivering the next event, so events are passed
        // on one at a time, in order.
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = message,
                    level = event.level,
                ),
            )
        )
    }
}
