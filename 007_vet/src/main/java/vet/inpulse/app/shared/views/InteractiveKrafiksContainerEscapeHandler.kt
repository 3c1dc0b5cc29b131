/*
 * Handles key events: Escape clears the shared menu-offset state to hide the menu and consumes the
 * event, while any other key is left unconsumed.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

internal class InteractiveKrafiksContainerEscapeHandler(
    private val showMenuAtOffset: MutableState<Offset?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent) = if (keyEvent.key == Key.Escape) {
        // hide the menu
        showMenuAtOffset.value = null
        true
    } else {
        // Returning false leaves non-Escape keys for other handlers.
        false
    }
}
