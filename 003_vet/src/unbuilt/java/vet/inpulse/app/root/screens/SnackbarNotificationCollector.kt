/*
 * Shows each notification's visuals through the host state and, once that snackbar ends, runs the
 * callback that matches how it ended.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.AppNotificationContent

internal class SnackbarNotificationCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<AppNotificationContent> {
    override suspend fun emit(notificationContent: AppNotificationContent) {
        // showSnackbar suspends until dismissal or an action press; dismissal always calls
        // onDismiss, while a null onAction is skipped.
        when (snackbarHostState.showSnackbar(notificationContent.snackbarVisuals)) {
            SnackbarResult.Dismissed -> notificationContent.onDismiss()
            SnackbarResult.ActionPerformed -> notificationContent.onAction?.invoke()
        }
    }
}
