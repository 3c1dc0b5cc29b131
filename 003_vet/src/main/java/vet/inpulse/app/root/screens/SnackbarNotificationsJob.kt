/*
 * Feeds the snackbar sender's notifications into the host state, one at a time, because each emit
 * suspends until that snackbar ends.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material3.SnackbarHostState
import vet.inpulse.app.shared.utils.AppSnackbarSenderImpl

internal class SnackbarNotificationsJob(
    private val snackbarSender: AppSnackbarSenderImpl,
    private val snackbarHostState: SnackbarHostState,
) {

    suspend operator fun invoke() {
        snackbarSender.notifications.collect(
            SnackbarNotificationCollector(snackbarHostState)
        )
    }
}
