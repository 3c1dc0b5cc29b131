/*
 * Hands the top bar's FocusRequester to requestFocusIfNotMobile, which decides whether focus is
 * actually requested.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.ui.focus.FocusRequester

import vet.inpulse.app.registration.views.shared.requestFocusIfNotMobile

internal fun requestTopBarFocus(topBarFocusRequester: FocusRequester) {
    topBarFocusRequester.requestFocusIfNotMobile()
}
