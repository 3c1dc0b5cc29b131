/*
 * Shows every content from the sender's notifications flow through SnackbarNotificationCollector,
 * suspending until that flow completes or the caller is cancelled.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material3.SnackbarHostState
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl

suspend fun collectSnackbarNotifications(
    snackbarSender: AppSnackbarSenderImpl,
    snackbarHostState: SnackbarHostState,
) {
    snackbarSender.notifications.collect(
        SnackbarNotificationCollector(
            snackbarHostState = snackbarHostState,
        )
    )
}
