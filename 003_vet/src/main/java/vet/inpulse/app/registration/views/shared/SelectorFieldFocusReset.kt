/*
 * Combines a Unit shared flow and a focus requester into one suspending call for selector fields.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.MutableSharedFlow

// Signals a focus re-entry, then releases the focus.
internal class SelectorFieldFocusReset(
    private val enterOnFocus: MutableSharedFlow<Unit>,
    private val focusRequester: FocusRequester
) {

    suspend operator fun invoke() {
        // The signal is emitted before focus is freed, and freeFocus waits until the emit returns.
        enterOnFocus.emit(Unit)
        focusRequester.freeFocus()
    }
}
