/*
 * Adds a Compose modifier that reports primary double-taps, long presses and taps, plus
 * secondary-button taps, from a single pointer-input block. Two coroutines in one scope each run
 * their own loop on the same pointer stream. Callers supply the three primary callbacks, and the
 * secondary one may be null.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun Modifier.clickableWithSecondary(
    onDoubleTap: (Offset) -> Unit,
    onLongPress: (Offset) -> Unit,
    onTap: (Offset) -> Unit,
    onSecondaryTap: ((Offset) -> Unit)?,
): Modifier = pointerInput(Unit) {
    // Primary-button taps and secondary-button taps are detected concurrently.
    coroutineScope {

        // The library detector handles the primary gestures and passes each position through to
        // the matching callback.
        launch {
            detectTapGestures(
                onDoubleTap = onDoubleTap,
                onLongPress = onLongPress,
                onTap = onTap
            )
        }


        launch {
            awaitEachGesture {
                // A gesture counts as a secondary tap only if its first down event has the
                // secondary button pressed.
                val down = awaitFirstDownEvent()
                if (down.buttons.isSecondaryPressed) {
                    down.changes[0].consume()

                    // A null result means the gesture was cancelled, so no callback fires. Events
                    // are still consumed when onSecondaryTap is null.
                    val up = waitForUpOrCancellation()
                    if (up != null) {
                        up.consume()
                        onSecondaryTap?.invoke(up.position)
                    }
                }
            }
        }
    }
}
