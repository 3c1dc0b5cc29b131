/*
 * Turns each emitted edit-user notification into a snackbar: it looks up the localized message,
 * keeps the notification's level and passes the result to the sender.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class OrgEditUserNotificationCollector(
    private val snackbarSender: AppSnackbarSender,
) : FlowCollector<OrgEditUserNotification> {

    /**
     * The message lookup suspends before send is called, so each snackbar is sent only after its
     * text has been resolved.
     */
    override suspend fun emit(value: OrgEditUserNotification) {
        snackbarSender.send(
            notification = AppNotificationContent(
                model = AppSnackbarVisuals(
                    message = value.getMessage(),
                    level = value.level,
                )
            )
        )
    }
}
