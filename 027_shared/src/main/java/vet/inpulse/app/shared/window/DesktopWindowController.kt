/*
 * Holds a desktop window's Compose-facing state (title, decoration and on-top flags, placement,
 * position and size) in state flows that callers change through the WindowController methods.
 * Placement and position updates each build a new WindowState that carries over the fields they
 * don't change. Only bringToFront touches the real AWT window, and only after `window` has been
 * assigned; while it is null that call does nothing. Closing hands off to onCloseRequest, while
 * orientation locking and pip mode do nothing here.
 */
package vet.inpulse.app.shared.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import cafe.adriel.voyager.core.screen.Screen
import java.awt.Frame
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.appLogModule

class DesktopWindowController(
    override val id: Int,

    val screen: Screen,
    initialSize: DpSize = DpSize.Unspecified,
    windowPosition: WindowPosition = WindowPosition(Alignment.Center),
    val minimumSize: DpSize = DpSize.Unspecified,
    val onCloseRequest: () -> Unit,
) : WindowController {

    private val logger = appLogModule.getLogger("WindowControllerDesktop")
    
    // Flows for Compose state
    val undecorated = MutableStateFlow(false)
    val alwaysOnTop = MutableStateFlow(false)
    val title = MutableStateFlow("")
    
    // Window state
    val windowState = MutableStateFlow(
        WindowState(
            position = windowPosition,
            size = initialSize
        )
    )

    override var closeHandler: () -> Boolean = {
        logger.d { "closeHandler(). id: $id" }
        
        // Always allow closing
        true
    }

    override fun close() {
        logger.d { "close(). id: $id" }
        onCloseRequest()
    }

    override fun fullscreen() {
        logger.d { "fullscreen(). id: $id" }
        updatePlacement(WindowPlacement.Fullscreen)
    }

    override fun maximize() {
        logger.d { "maximize(). id: $id" }
        updatePlacement(WindowPlacement.Maximized)
    }

    override fun lockOrientation(orientation: LockedOrientation) {
        // Not applicable for desktop
    }

    override fun updateTitle(newTitle: String) {
        title.update { newTitle }
    }

    override fun updateWindowPosition(alignment: Alignment) {
        // Keeps the current placement and size and swaps only the position, so re-aligning a
        // maximized window leaves it maximized.
        windowState.update { currentState ->
            val currentSize = currentState.size
            val position = WindowPosition(alignment)
            WindowState(
                placement = currentState.placement,
                position = position,
                size = currentSize
            )
        }
    }

    override fun bringToFront() {
        // Use SwingUtilities to safely access window on the EDT
        window?.let { w ->
            SwingUtilities.invokeLater {
                // 1. Clear the Iconified bit so the window is restored if minimized.
                val currentState = w.extendedState
                // Masks out only the iconified bit, so other state bits survive: a minimized
                // maximized window with state 7 (ICONIFIED 1 plus MAXIMIZED_BOTH 6) becomes 6 and
                // comes back maximized.
                val targetState = currentState and Frame.ICONIFIED.inv()
                
                // Writes extendedState only when the bit was actually set, so a window that is not
                // minimized keeps its state untouched.
                if (w.extendedState != targetState) {
                    w.extendedState = targetState
                }
                
                // 2. Temporarily set always on top so the window comes to the front
                val oldAlwaysOnTop = w.isAlwaysOnTop
                w.isAlwaysOnTop = true
                w.toFront()
                w.requestFocus()
                // 3. Immediately revert so it stays in normal z-order
                w.isAlwaysOnTop = oldAlwaysOnTop
                
                // 4. Re-apply the target state in case the calls above changed it
                if (w.extendedState != targetState) {
                    w.extendedState = targetState
                }
            }
        }
    }

    fun updatePlacement(placement: WindowPlacement) {
        // Mirrors updatePlacement's sibling updateWindowPosition: only placement changes, while
        // position and size are copied from the current state.
        windowState.update { currentState ->
            WindowState(
                placement = placement,
                position = currentState.position,
                size = currentState.size
            )
        }
    }
    override fun setPipMode(enabled: Boolean) {}

    /**
     * Stays null until the creator of the ComposeWindow assigns it; until then bringToFront is
     * skipped.
     */
    var window: ComposeWindow? = null

}
