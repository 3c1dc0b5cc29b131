/*
 * Placeholder screen for the root while it loads. Once a window controller is provided it updates
 * the launcher title, and meanwhile it fills the window with a centred progress indicator.
 */
package vet.inpulse.app.root.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import vet.inpulse.app.LocalWindowController

/**
 * Shown while the root state is loading: sets the window title and shows a progress indicator.
 */
class LauncherScreen : Screen {
    @Composable
    override fun Content() {
        val windowController = LocalWindowController.current
        // Keyed on the controller so the title is set again if it changes; with no controller
        // nothing is updated.
        LaunchedEffect(windowController) {
            windowController?.let { updateLauncherTitle(it) }
        }
        Surface(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
