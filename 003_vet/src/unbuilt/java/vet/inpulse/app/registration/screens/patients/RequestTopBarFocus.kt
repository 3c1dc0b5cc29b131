/*
 * Hands the top bar's focus requester to the shared requestFocusIfNotMobile helper, which decides
 * whether focus is requested.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.ui.focus.FocusRequester
import vet.inpulse.app.registration.views.shared.requestFocusIfNotMobile

private fun requestTopBarFocus(topBarFocusRequester: FocusRequester) =
    requestFocusIfNotMobile(topBarFocusRequester)
