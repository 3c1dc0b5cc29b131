/*
 * Wraps the drag handler as an (Offset) -> Unit function object, so it can be passed wherever a
 * drag lambda is expected. It computes nothing itself: it stores the preview's state holders and
 * hands them, with each drag delta, to miniHolterScreenshotSizePreviewViewOnDrag. The holders are
 * stored as references, not as snapshots of their values, so each call works on whatever they hold
 * at that moment.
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

/** Drag callback of the screenshot-size preview, bound to the preview's state. */
internal class DragAction(
    private val laneHeight: Float,
    private val scope: CoroutineScope,
    private val canDrag: State<Boolean>,
    private val dragOffset: MutableFloatState,
    private val firstFocusedLaneXPosition: MutableState<Float>,
    private val canvasSize: MutableState<Size>,
    private val focusedLanePosition: MutableState<Int>,
    private val drawFullLanes: State<Int>,
    private val chartLines: MutableState<Int>,
    private val animatedOffsetY: Animatable<Float, AnimationVector1D>
) : (Offset) -> Unit {
    /**
     * Runs once per drag event, with the movement since the previous event as its only input.
     */
    override fun invoke(dragAmount: Offset) {
        // Each holder is passed unchanged, so any writes this function makes go to the same state
        // the preview reads.
        miniHolterScreenshotSizePreviewViewOnDrag(
            laneHeight = laneHeight,
            scope = scope,
            canDrag = canDrag,
            dragOffset = dragOffset,
            firstFocusedLaneXPosition = firstFocusedLaneXPosition,
            canvasSize = canvasSize,
            focusedLanePosition = focusedLanePosition,
            drawFullLanes = drawFullLanes,
            chartLines = chartLines,
            animatedOffsetY = animatedOffsetY,
            dragAmount = dragAmount
        )
    }
}
