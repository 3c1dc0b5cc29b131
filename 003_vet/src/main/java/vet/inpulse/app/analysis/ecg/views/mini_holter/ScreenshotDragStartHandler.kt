/*
 * Adapts onDragStart into an (Offset) -> Unit callback, passing the shared dragOffset holder with
 * each start position.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

internal class ScreenshotDragStartHandler(
        private val dragOffset: MutableFloatState
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        onDragStart(dragOffset, offset)
    }
}
