/*
 * Shows each establishment profile notification as a snackbar by building visuals from its message
 * and level.
 */
package vet.inpulse.app.registration.screens.establishments

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileNotification
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

private class SnackbarNotificationCollector(
    private val snackbarSender: AppSnackbarSender,
) : FlowCollector<EstablishmentProfileNotification> {
    override suspend fun emit(value: EstablishmentProfileNotification) {
        // The notification's level becomes the snackbar type unchanged, so the sender can style it
        // by severity.
        val visuals = AppSnackbarVisuals(
            message = value.getMessage(),
            type = value.level,
        )
        val content = AppNotificationContent(
            snackbarVisuals = visuals,
        )
        // emit returns only after send returns, so the next notification is not handled before
        // then.
        snackbarSender.send(content)
    }
}
