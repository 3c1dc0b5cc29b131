/*
 * Renders a close icon button that stops the view model's locating and then closes the window. It
 * is packaged as a composable function object.
 */
package vet.inpulse.app.acquisition.shared.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vet.inpulse.app.acquisition.shared.viewModels.LocateBoundDeviceViewModel
import vet.inpulse.app.shared.window.WindowController

private class StopLocatingButton(
    private val viewModel: LocateBoundDeviceViewModel,
    private val windowController: WindowController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on both dependencies, so recompositions reuse the same click lambda. It is rebuilt
        // only when either instance changes.
        val cancel = remember(viewModel, windowController) {
            {
                // Locating is stopped before the window is closed.
                viewModel.stopLocating()
                windowController.close()
            }
        }
        IconButton(onClick = cancel) {
            Icon(imageVector = Icons.Default.Close, contentDescription = null)
        }
    }
}
