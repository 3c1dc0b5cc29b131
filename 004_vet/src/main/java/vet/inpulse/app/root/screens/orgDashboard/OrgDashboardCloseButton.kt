/*
 * Shows a close icon button that closes the window through the injected WindowController.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import vet.inpulse.app.shared.window.WindowController

class OrgDashboardCloseButton(
    private val localWindowController: WindowController,
) {

    @Composable
    operator fun invoke() {
        // Keyed on the controller, so the same bound reference is reused across recompositions
        // until the controller changes.
        val onClose = remember(localWindowController) { localWindowController::close }
        IconButton(onClose) {
            Icon(Icons.Default.Close, null)
        }
    }
}
