/*
 * Holds the state of one desktop window as state flows for decoration, always-on-top, title and a
 * WindowState with placement, position and size. Commands change the window by replacing those
 * flows, except bringToFront, which acts directly on the attached AWT window. close() only calls
 * the onCloseRequest callback from its creator, so removal is decided outside this class.
 * Orientation lock and picture-in-picture do nothing here.
 */
package vet.inpulse.app.shared.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.appLogModule
import vet.inpulse.shared.log.LoggerInterface
import java.awt.Frame

class DesktopWindowController(
    override val id: Int,
    val screen: Screen,
    initialSize: DpSize = DpSize.Unspecified,
    windowPosition: WindowPosition = WindowPosition(Alignment.Center),
    val minimumSize: DpSize = DpSize.Unspecified,
    val onCloseRequest: () -> Unit
) : WindowController {
    /**
     * Stays null until it is assigned from outside; while null, bringToFront has no effect.
     */
    var window: ComposeWindow? = null

    private val logger: LoggerInterface = appLogModule.getLogger("WindowControllerDesktop")

    val undecorated = MutableStateFlow(false)
    val alwaysOnTop = MutableStateFlow(false)
    val title = MutableStateFlow("")
    val windowState = MutableStateFlow(
        androidx.compose.ui.window.WindowState(
            position = windowPosition,
            size = initialSize
        )
    )

    /**
     * The default handler only logs and returns true, which allows the close.
     */
    override var closeHandler: () -> Boolean = {
        logger.d { "closeHandler(). id: $id" }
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

    override fun bringToFront() {
        val window = window
        if (window != null) {
            // Read from the Compose state before the AWT calls below, so the check at the end
            // compares against the placement the window had beforehand.
            val wasMaximized = windowState.value.placement == WindowPlacement.Maximized
            // Reset an iconified window to the normal state so it can be placed in front with the focus.
            if (window.extendedState and Frame.ICONIFIED != 0) {
                // extendedState is a bit mask, so the test is true whenever the iconified bit is
                // set, and this assignment clears every other bit as well, including a maximized
                // one.
                window.extendedState = Frame.NORMAL
            }

            window.toFront()
            window.requestFocus()
            window.repaint()

            // Remove the maximized state if it was not initially maximized
            if (!wasMaximized && window.extendedState == Frame.MAXIMIZED_BOTH) {
                // Only the exact MAXIMIZED_BOTH value is reset; a state maximized in one direction
                // only is left as it is.
                window.extendedState = Frame.NORMAL
            }
        }
    }

    override fun updateTitle(newTitle: String) {
        title.update { newTitle }
    }

    override fun updateWindowPosition(alignment: Alignment) {
        // Builds a new WindowState with only the position replaced and the placement and size
        // kept, so collectors receive a new object.
        windowState.update {
            WindowState(
                placement = it.placement,
                position = WindowPosition(alignment),
                size = it.size,
            )
        }
    }

    override fun lockOrientation(orientation: LockedOrientation) {
        // no-op
    }

    override fun setPipMode(enabled: Boolean) {
        // no-op
    }

    /**
     * Used by fullscreen and maximize; only the placement changes, and the position and size are
     * copied from the current state.
     */
    fun updatePlacement(placement: WindowPlacement) {
        windowState.update {
            WindowState(
                placement = placement,
                position = it.position,
                size = it.size,
            )
        }
    }
}
