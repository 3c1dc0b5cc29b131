/*
 * Forwards each notification that the edit-user view model emits to the app snackbar, as localized
 * text together with the notification's level.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserInfoViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

internal class NotificationLaunchBlock(
    private val viewModel: OrgEditUserInfoViewModel,
    private val snackbarSender: AppSnackbarSender,
) {
    /**
     * Being a CoroutineScope extension, it must be called with a scope as receiver; it returns
     * right after launching, and collection runs until that scope is cancelled or the flow ends.
     */
    suspend operator fun CoroutineScope.invoke() {
        launch {
            viewModel.notifications.collect { event ->
                snackbarSender.send(
                    AppNotificationContent(
                        AppSnackbarVisuals(
                            message = event.getMessage(),
                            level = event.level,
                        )
                    )
                )
            }
        }
    }
}
