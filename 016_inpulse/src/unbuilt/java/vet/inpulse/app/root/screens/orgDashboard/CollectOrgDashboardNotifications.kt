/*
 * Collects the view model's notification flow while this composable stays in composition and shows
 * each notification as a snackbar with its message and level.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.launch
import vet.inpulse.app.root.viewModels.OrgDashboardControlViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * Shows every notification of the view model as a snackbar.
 */
@Composable
internal fun OrgDashboardControlScreen.collectOrgDashboardNotifications(
    viewModel: OrgDashboardControlViewModel,
    snackbarSender: AppSnackbarSender,
) {
    // Keyed on both arguments, so replacing either one cancels the running collection and starts a
    // new one.
    LaunchedEffect(viewModel, snackbarSender) {
        launch {
            // Handles notifications one at a time, in the order they are emitted.
            viewModel.notifications.collect { notification ->
                val message = notification.getMessage()
                snackbarSender.send(AppNotificationContent(AppSnackbarVisuals(message, level = notification.level)))
            }
        }
    }
}
