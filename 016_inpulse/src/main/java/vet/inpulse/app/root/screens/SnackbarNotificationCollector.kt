/*
 * Shows each emitted content as a Material snackbar, then runs the matching callback once the
 * snackbar closes. Because showSnackbar suspends until that happens, emissions are handled one at
 * a time.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.shared.utils.AppNotificationContent

class SnackbarNotificationCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<AppNotificationContent> {
    override suspend fun emit(content: AppNotificationContent) {
        when (snackbarHostState.showSnackbar(content.snackbarVisuals)) {
            SnackbarResult.Dismissed -> content.onDismiss.invoke()
            SnackbarResult.ActionPerformed -> content.onAction?.invoke()
        }
    }
}
