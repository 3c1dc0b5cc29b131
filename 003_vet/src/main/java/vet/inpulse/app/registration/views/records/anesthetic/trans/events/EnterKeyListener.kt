package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

// Returns true (event consumed) only for the Enter key.
internal class EnterKeyListener(private val onEnterKeyPressed: () -> Unit) : (KeyEvent) -> Boolean {
  /**
   * Every key event, press or release, reaches this; Enter fires the callback each time.
   */
  override fun invoke(keyEvent: KeyEvent): Boolean {
    val isEnter = keyEvent.key == Key.Enter

    if (isEnter) {
      onEnterKeyPressed()
    }

    // Non-Enter keys return false so other handlers still receive them.
    return isEnter
  }
}
