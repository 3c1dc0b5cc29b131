/*
 * Handles key events for a menu whose position is held in shared state: Escape clears the offset
 * to null and consumes the event, while other keys pass through.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

// Closes the context menu when Escape is pressed
internal class EscapeKeyHandler(private val showMenuAtOffsetDelegate: MutableState<Offset?>) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.key == Key.Escape) {
            showMenuAtOffsetDelegate.value = null
            // Returning true tells the caller this event was consumed.
            return true
        }
        // Any other key is reported unhandled so it can reach other handlers.
        return false
    }
}
