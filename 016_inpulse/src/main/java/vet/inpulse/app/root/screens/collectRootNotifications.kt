/*
 * Feeds the root view model's notifications flow into a new RootNotificationCollector built from
 * the given sender and dialog flags. Like any collect, it does not return until the flow completes
 * or the calling coroutine is cancelled.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.MutableState
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl

suspend fun collectRootNotifications(
    viewModel: RootViewModel,
    snackbarSender: AppSnackbarSenderImpl,
    showChangeAccessNotAvailableDialog: MutableState<Boolean>,
    showAccessOptionChangedDialog: MutableState<Boolean>,
) {
    viewModel.notifications.collect(
        RootNotificationCollector(
            snackbarSender = snackbarSender,
            showChangeAccessNotAvailableDialog = showChangeAccessNotAvailableDialog,
            showAccessOptionChangedDialog = showAccessOptionChangedDialog,
        )
    )
}
