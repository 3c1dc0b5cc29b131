/*
 * Handles key events for the Wi-Fi password field: Enter submits the typed password to the popup's
 * Password state, and other keys are passed on unhandled.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import vet.inpulse.app.deviceConfig.data.WifiPopupState

class WifiPasswordEnterHandler(
    private val state: WifiPopupState,
    private val wifiPassword: MutableState<String>,
) : (KeyEvent) -> Boolean {
    // Confirms the entered password when Enter is pressed
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.Enter) {
            // Acts only on key-down, so one press confirms once, while the key-up is still
            // consumed below.
            if (event.type == KeyEventType.KeyDown) {
                (state as WifiPopupState.Password).onConfirm(wifiPassword.value)
            }
            return true
        }
        return false
    }
}
