/*
 * Holds a FocusRequester, and invoking it requests focus. It uses an operator invoke rather than a
 * function type.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.ui.focus.FocusRequester

internal class FocusRequestAction(
    private val focusRequester: FocusRequester,
) {
    operator fun invoke() {
        focusRequester.requestFocus()
    }
}
