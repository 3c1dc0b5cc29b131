/*
 * Adapts the detail screen's notification flow to the snackbar sender. Each emitted notification
 * becomes one snackbar send that carries its localized message and its level.
 */
package vet.inpulse.app.root.screens.orgDashboard.telemedicineCenters

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.root.viewModels.orgDashboard.OrgTelemedicineDetailNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class NotificationCollector(
    private val snackbarSender: AppSnackbarSender
) : FlowCollector<OrgTelemedicineDetailNotification> {

    /**
     * getMessage suspends while the string is read, and the flow calls emit for one value at a
     * time, so snackbars go out in emission order.
     */
    override suspend fun emit(value: OrgTelemedicineDetailNotification) {
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = value.getMessage(),
                    level = value.level
                )
            )
        )
    }
}
