/*
 * Suspends while the view model's notification flow keeps emitting, passing each root notification
 * to a collector that sends snackbars or toggles the two dialog states.
 */
package vet.inpulse.app.root.screens

import androidx.compose.runtime.MutableState
import vet.inpulse.app.root.viewModels.RootViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl

internal class RootNotificationsJob(
    private val viewModel: RootViewModel,
    private val snackbarSender: AppSnackbarSenderImpl,
    private val showChangeAccessNotAvailableDialog: MutableState<Boolean>,
    private val showAccessOptionChangedDialog: MutableState<Boolean>,
) {

    /**
     * Returns only when the flow completes or the calling coroutine is cancelled, so it needs a
     * coroutine of its own.
     */
    suspend operator fun invoke() {
        viewModel.notifications.collect(
            RootNotificationCollector(
                snackbarSender,
                showChangeAccessNotAvailableDialog,
                showAccessOptionChangedDialog,
            )
        )
    }
}
