/*
 * Sends the typed Wi-Fi password to the password popup's confirm callback when Enter is pressed,
 * consuming the event; other keys return false.
 */
package vet.inpulse.app.deviceConfig.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import vet.inpulse.app.deviceConfig.data.WifiPopupState

private class WifiPasswordEnterKeyHandler(
    private val wifiPasswordState: MutableState<String>,
    private val state: WifiPopupState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // State must be the Password variant; the cast throws ClassCastException otherwise.
        if (keyEvent.key == Key.Enter) {
            (state as WifiPopupState.Password).onConfirm(
                wifiPasswordState.value
            )
            return true
        }
        return false
    }
}
