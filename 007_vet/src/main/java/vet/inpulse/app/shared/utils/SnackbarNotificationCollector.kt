/*
 * Shows each collected notification as a snackbar and hands the user's response to that
 * notification's callbacks.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarNotificationCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<AppNotificationContent> {
    override suspend fun emit(value: AppNotificationContent) {
        // Suspends until the snackbar closes, so collection proceeds one notification at a time.
        when (snackbarHostState.showSnackbar(value.snackbarVisuals)) {
            SnackbarResult.Dismissed -> value.onDismiss.invoke()
            // The action callback is optional, so an action with no callback does nothing.
            SnackbarResult.ActionPerformed -> value.onAction?.invoke()
        }
    }
}
