/*
 * Passes the top bar's focus requester to requestFocusIfNotMobile, which decides whether focus is
 * requested.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.ui.focus.FocusRequester

import vet.inpulse.app.registration.views.shared.requestFocusIfNotMobile

internal fun focusTopBarIfNotMobile(
    topBarFocusRequester: FocusRequester,
) {
    requestFocusIfNotMobile(topBarFocusRequester)
}
