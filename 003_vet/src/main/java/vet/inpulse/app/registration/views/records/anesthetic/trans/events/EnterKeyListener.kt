package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Returns true (event consumed) only for the Enter key.
internal class EnterKeyListener(private val onEnterKeyPressed: () -> Unit) : (KeyEvent) -> Boolean {
  /**
   * Every key event, press or release, reaches this; Enter fires the callback on key-down only.
   */
  override fun invoke(keyEvent: KeyEvent): Boolean {
    val isEnter = keyEvent.key == Key.Enter

    if (isEnter && keyEvent.type == KeyEventType.KeyDown) {
      onEnterKeyPressed()
    }

    // Non-Enter keys return false so other handlers still receive them.
    return isEnter
  }
}
