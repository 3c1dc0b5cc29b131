/*
 * Draws an app's overlay on a Canvas and composes nothing when the app does not implement
 * ComposeOverlay.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.rememberTextMeasurer

@Composable
internal fun <T> OverlayCanvas(modifier: Modifier, app: Any, state: T) {
    val hasOverlay = app is ComposeOverlay<*>
    if (!hasOverlay) return

    val textMeasurer = rememberTextMeasurer()

    Canvas(modifier) {
        // The cast is unchecked, so callers must pass a state of the type the overlay expects.
        if (hasOverlay) {
            (app as ComposeOverlay<T>).drawOverlay(state, this@Canvas, textMeasurer)
        }
    }
}
