/*
 * Asks for focus through the given requester, which must already be attached.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestInitialFocus(
    focusRequester: FocusRequester,
) {
    focusRequester.requestFocus()
}
