/*
 * Forwards the view model's notification flow to the snackbar sender for as long as this
 * composable stays in composition.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

@Composable
internal fun EcgRecordNotificationsForwarder(
    viewModel: EcgRecordProfileViewModel,
    snackbarSender: AppSnackbarSender
) {
    // Restarts collection with a new collector if the view model or sender instance changes.
    LaunchedEffect(viewModel, snackbarSender) {
        viewModel.notifications.collect(EcgRecordNotificationCollector(snackbarSender))
    }
}
