/*
 * Passes the current text field value to the confirm callback when Enter is pressed; any other key
 * is left unhandled.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

private class FriendlyNameEnterKeyHandler(
    private val textFieldState: MutableState<String>,
    private val confirmButton: (String) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.key == Key.Enter) {
            confirmButton(textFieldState.value)
            // Returning true marks the key event as consumed.
            return true
        }
        return false
    }
}
