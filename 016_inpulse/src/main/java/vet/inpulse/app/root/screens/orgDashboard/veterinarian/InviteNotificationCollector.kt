/*
 * Turns each invite notification from the flow into a snackbar by resolving its localized text
 * first, then pairing that text with the notification's own level and handing it to the sender.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.root.viewModels.orgDashboard.OrgInviteVetNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class InviteNotificationCollector(
    private val snackbarSender: AppSnackbarSender
) : FlowCollector<OrgInviteVetNotification> {
    override suspend fun emit(value: OrgInviteVetNotification) {
        // getMessage suspends to load the string resource, so nothing is sent until the text is
        // ready.
        val message = value.getMessage()
        val visuals = AppSnackbarVisuals(
            message = message,
            level = value.level
        )
        val content = AppNotificationContent(visuals)
        snackbarSender.send(content)
    }
}
