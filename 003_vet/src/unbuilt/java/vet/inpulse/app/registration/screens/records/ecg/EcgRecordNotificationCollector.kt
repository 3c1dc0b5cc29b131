/*
 * Turns each ECG record notification collected from a flow into a snackbar message, keeping the
 * notification's level, and passes it to the app's snackbar sender.
 */
package vet.inpulse.app.registration.screens.records.ecg

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class EcgRecordNotificationCollector(
    private val snackbarSender: AppSnackbarSender
) : FlowCollector<EcgRecordNotification> {
    /**
     * Each notification yields exactly one send call, so nothing is filtered, merged or dropped
     * here.
     */
    override suspend fun emit(value: EcgRecordNotification) {
        snackbarSender.send(
            AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = value.getMessage(),
                    level = value.level,
                )
            )
        )
    }
}
