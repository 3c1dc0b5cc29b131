/*
 * Sends each notification the view model emits to the snackbar sender, carrying its message and
 * level. It suspends until the flow ends or the caller is cancelled.
 */
package vet.inpulse.app.analysis.ecg.screens

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * The view model comes from a context parameter, so callers need one in scope.
 */
context(viewModel: EcgAnalysisViewModel)
internal suspend fun collectNotifications(
    appSnackbarSender: AppSnackbarSender,
) {
    viewModel.notifications.collect { event ->
        appSnackbarSender.send(
            content = AppNotificationContent(
                snackbarVisuals = AppSnackbarVisuals(
                    message = event.getMessage(),
                    level = event.level,
                ),
            ),
        )
    }
}
