/*
 * Mirrors the window manager's open window list into two Compose states, one for each phrase bank
 * usage.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.collectLatest
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.core.models.phraseBank.PhraseLabel

// Tracks whether the comments and conclusion phrase bank text fields are open in a separate window.
internal class PhraseBankDetachedWatcher(
    private val windowManager: WindowManager,
    private val commentsPhraseBankTextFieldIsDetached: MutableState<Boolean>,
    private val conclusionPhraseBankTextFieldIsDetached: MutableState<Boolean>,
) {

    suspend fun invoke() {
        // Both flags are recomputed from the whole list on each emission, so closing the last
        // detached window of a usage sets its flag back to false; collectLatest drops an
        // unfinished update when a newer list arrives.
        windowManager.windows.collectLatest { windows ->
            commentsPhraseBankTextFieldIsDetached.value =
                windows.any {
                    (it.screen as? PhraseBankTextFieldScreen)?.usage == PhraseLabel.COMMENTS
                }
            // Both flags can be true at once when comments and conclusion each have their own
            // window.
            conclusionPhraseBankTextFieldIsDetached.value =
                windows.any {
                    (it.screen as? PhraseBankTextFieldScreen)?.usage == PhraseLabel.CONCLUSION
                }
        }
    }
}
