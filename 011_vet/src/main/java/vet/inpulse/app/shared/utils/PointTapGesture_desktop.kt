/*
 * Registers a tap detector that fires the callback only when the secondary mouse button is tapped;
 * taps from other buttons are not matched.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Using onClick as the pointerInput key restarts detection when a different callback arrives.
 */
fun Modifier.onTapGesture(onClick: () -> Unit): Modifier {
    return this.then(
        Modifier.pointerInput(onClick) {
            detectTapGestures(
                matcher = PointerMatcher.mouse(PointerButton.Secondary),
                onTap = { onClick() },
            )
        },
    )
}
