/*
 * Packs the preview's layout and animation state into an (Offset) -> Unit callback for each drag
 * step. That state covers the lane height, canvas size, first focused lane x position, focused
 * lane index, line counts, vertical Animatable and its scope. It shares the dragOffset holder with
 * the start and end handlers, so all three phases act on the same value.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlinx.coroutines.CoroutineScope

internal class ScreenshotDragHandler(
        private val laneHeight: Float,
        private val scope: CoroutineScope,
        private val canDrag: State<Boolean>,
        private val dragOffset: MutableFloatState,
        private val firstFocusedLaneXPosition: MutableState<Float>,
        private val canvasSize: MutableState<Size>,
        private val focusedLanePosition: MutableState<Int>,
        private val chartLines: MutableState<Int>,
        private val drawFullLanes: State<Int>,
        private val animatedOffsetY: Animatable<Float, AnimationVector1D>
) : (Offset) -> Unit {

    /**
     * Forwards each drag amount, together with the captured preview state, to [onDrag].
     */
    override fun invoke(offset: Offset) {
        // Unlike the end handler, this call receives the canvas size and the first focused lane's
        // x position but no waveform scroll state. Each step's offset is passed through unchanged,
        // so any accumulation is left to onDrag and the shared dragOffset.
        onDrag(
                laneHeight = laneHeight,
                scope = scope,
                canDrag = canDrag,
                dragOffset = dragOffset,
                firstFocusedLaneXPosition = firstFocusedLaneXPosition,
                canvasSize = canvasSize,
                focusedLanePosition = focusedLanePosition,
                chartLines = chartLines,
                drawFullLanes = drawFullLanes,
                animatedOffsetY = animatedOffsetY,
                offset = offset,
        )
    }
}
