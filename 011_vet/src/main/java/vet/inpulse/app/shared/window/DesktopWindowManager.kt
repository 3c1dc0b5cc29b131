/*
 * Keeps the list of open desktop windows as a state flow and ties each one to its own controller.
 * launchWindow takes a new id, builds a DesktopWindowController whose close callback leads back to
 * closeWindowId, sets its decoration, always-on-top and title flows, and then appends a WindowRef.
 * closeWindowId removes the ref and calls onCloseApplicationRequest when that ref asks to exit on
 * close or when no windows remain.
 */
package vet.inpulse.app.shared.window

import androidx.compose.ui.unit.DpSize
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicInteger

class DesktopWindowManager : WindowManager {
    override val windows: MutableStateFlow<List<WindowRef>> = MutableStateFlow(emptyList())
    override var onCloseApplicationRequest: () -> Unit = {}

    private var nextWindowId = AtomicInteger(0)

    override fun launchWindow(
        screen: Screen,
        exitApplicationOnClose: Boolean,
        initialSize: DpSize,
        minimumSize: DpSize,
        title: String,
        undecorated: Boolean,
        alwaysOnTop: Boolean,
        pipModeAvailable: Boolean,
        keepScreenOn: Boolean,
    ): Int {
        // getAndIncrement returns the previous value, so the first window gets 0 and the next gets
        // 1; closing a window never frees its id for reuse.
        val newId = nextWindowId.getAndIncrement()
        // The close callback captures newId, so the controller's close() removes exactly this ref.
        val controller = DesktopWindowController(
            newId,
            screen,
            initialSize,
            minimumSize = minimumSize,
            onCloseRequest = { closeWindowId(newId) },
        )
        controller.undecorated.update { undecorated }
        controller.alwaysOnTop.update { alwaysOnTop }
        controller.title.update { title }

        // The ref is appended inside update so the list is replaced atomically; two windows may
        // show the same screen because refs are told apart only by id.
        windows.update { oldRefs ->
            val ref = WindowRef(
                newId,
                screen,
                controller,
                exitApplicationOnClose
            )
            oldRefs + ref
        }

        return newId
    }

    override fun closeWindowId(id: Int) {
        // An unknown id leaves the list unchanged.
        windows.update { refs ->
            val ref = refs.find { it.id == id } ?: return@update refs
            if (ref.exitApplicationOnClose) onCloseApplicationRequest()

            refs - ref
        }

        // This check runs even when no ref matched, so closing any id while the list is empty
        // still requests application exit.
        if (windows.value.isEmpty()) {
            onCloseApplicationRequest()
        }
    }

    override fun bringToFront(id: Int) {
        // Does nothing when no window has this id.
        windows.value.find { it.id == id }?.controller?.bringToFront()
    }
}
