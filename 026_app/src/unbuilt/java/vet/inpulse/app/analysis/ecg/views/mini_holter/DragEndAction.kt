/*
 * Wraps the end-of-drag handler as a no-argument function object that fits a () -> Unit slot. It
 * keeps most of DragAction's holders but not the canvas size or lane x position, and it adds the
 * waveform scroll state. Each call forwards them all to
 * miniHolterScreenshotSizePreviewViewOnDragEnd.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.krafiks.WaveformScrollState

/** Drag-end callback of the screenshot-size preview, bound to the preview's state. */
internal class DragEndAction(
    private val laneHeight: Float,
    private val scope: CoroutineScope,
    private val canDrag: State<Boolean>,
    private val dragOffset: MutableFloatState,
    private val focusedLanePosition: MutableState<Int>,
    private val drawFullLanes: State<Int>,
    private val chartLines: MutableState<Int>,
    private val animatedOffsetY: Animatable<Float, AnimationVector1D>,
    private val waveformScrollState: WaveformScrollState
) : () -> Unit {
    /**
     * Takes no arguments, because everything the drag-end step needs comes from the stored
     * holders.
     */
    override fun invoke() {
        // If built from the holders given to DragAction, this call sees the offset and focused
        // lane that the drag left behind.
        miniHolterScreenshotSizePreviewViewOnDragEnd(
            laneHeight = laneHeight,
            scope = scope,
            canDrag = canDrag,
            dragOffset = dragOffset,
            focusedLanePosition = focusedLanePosition,
            drawFullLanes = drawFullLanes,
            chartLines = chartLines,
            animatedOffsetY = animatedOffsetY,
            waveformScrollState = waveformScrollState
        )
    }
}
