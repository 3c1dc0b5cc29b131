/*
 * Draws the injected extra content with the app object and the current dark-mode flag, then the
 * window manager's content for the same app.
 */
package vet.inpulse.app.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowManagerContent

internal class InpulseAppContent(
    private val extraContent: @Composable (Any?, Boolean) -> Unit,
    private val thisInpulseApp: Any?,
    private val windowManager: WindowManager,
    private val darkModeDelegate: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading the State value here lets dark-mode changes recompose this call.
        extraContent(thisInpulseApp, darkModeDelegate.value)
        WindowManagerContent(thisInpulseApp, windowManager)
    }
}
