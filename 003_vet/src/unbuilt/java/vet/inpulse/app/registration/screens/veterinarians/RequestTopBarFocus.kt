package vet.inpulse.app.registration.screens.veterinarians

import androidx.compose.ui.focus.FocusRequester
import vet.inpulse.app.registration.views.shared.requestFocusIfNotMobile

// Launched from VeterinarianListScreen to focus the top bar
suspend fun requestTopBarFocus(topBarFocusRequester: FocusRequester) {
    // Focus is requested only off mobile, per the helper's name; the call suspends with the
    // caller.
    requestFocusIfNotMobile(
        topBarFocusRequester,
    )
}
