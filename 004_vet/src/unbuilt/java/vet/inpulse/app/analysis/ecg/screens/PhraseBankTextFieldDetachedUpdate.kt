/*
 * Sets the comments and conclusion detached flags from the given window list, overwriting both on
 * every call, so each flag reflects only the list last passed in.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState

import vet.inpulse.app.shared.analysis.PhraseUsage
import vet.inpulse.app.shared.window.WindowRef

internal fun updatePhraseBankTextFieldDetached(
  windows: List<WindowRef>,
  commentsPhraseBankTextFieldIsDetached: MutableState<Boolean>,
  conclusionPhraseBankTextFieldIsDetached: MutableState<Boolean>
) {
  // A field counts as detached while some window shows a PhraseBankTextFieldScreen for its usage.
  commentsPhraseBankTextFieldIsDetached.value =
    windows.any { (it.screen as? PhraseBankTextFieldScreen)?.usage == PhraseUsage.COMMENTS }
  // With an empty window list both flags become false, and several windows for one usage still
  // give true.
  conclusionPhraseBankTextFieldIsDetached.value =
    windows.any { (it.screen as? PhraseBankTextFieldScreen)?.usage == PhraseUsage.CONCLUSION }
}
