/*
 * Suspending wrapper that asks the given FocusRequester to take focus.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestContentFocus(
  focusRequester: FocusRequester
) {
  focusRequester.requestFocus()
}
