/*
 * Implements WindowController for an in-place dialog whose only working state is a Compose open
 * flag that callers read through isOpen. Its id is fixed at -1, and every window-level operation,
 * such as title, placement or picture-in-picture, is left empty.
 */
package vet.inpulse.app.shared.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

data class DialogController(
    override var closeHandler: () -> Boolean = { true },
) : WindowController {
    override val id = -1
    private val _isOpen: MutableState<Boolean> = mutableStateOf(false)
    val isOpen: State<Boolean> = _isOpen

    override fun updateTitle(newTitle: String) {}
    override fun fullscreen() {}
    override fun maximize() {}
    override fun bringToFront() {}
    override fun updateWindowPosition(alignment: Alignment) {}
    override fun lockOrientation(orientation: LockedOrientation) {}
    override fun setPipMode(enabled: Boolean) {}

    fun open() {
        _isOpen.value = true
    }

    override fun close() {
        // The dialog stays open when closeHandler returns false; for example, a handler returning
        // false sets the flag to true again.
        _isOpen.value = !closeHandler()
    }
}

/**
 * remember has no keys, so one controller is kept across recompositions and only the closeHandler
 * from the first composition is used.
 */
@Composable
fun rememberDialogController(
    closeHandler: () -> Boolean = remember { { true } }
) = remember { DialogController(closeHandler) }
