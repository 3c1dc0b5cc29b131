/*
 * Adds a desktop pointer modifier that reacts only to taps with the secondary mouse button, so
 * primary clicks do not trigger it.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.pointerInput

// Invokes onClick on a tap with the secondary mouse button.
@Suppress("BanModifierWithoutNoInspection")
fun Modifier.onTapGesture(
    onClick: () -> Unit,
): Modifier = pointerInput(onClick) {
    // Keying pointerInput on onClick restarts detection whenever a new lambda is passed, so taps
    // never call an outdated callback.
    detectTapGestures(
        matcher = PointerMatcher.mouse(PointerButton.Secondary), onTap = {onClick()})
}
