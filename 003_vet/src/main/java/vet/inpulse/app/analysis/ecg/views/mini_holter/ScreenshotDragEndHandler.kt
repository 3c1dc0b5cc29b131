/*
 * Packs the drag-end parameters of the screenshot preview into a no-argument callback. It holds
 * the lane height, coroutine scope, drag flag, drag offset, focused lane and line counts, vertical
 * Animatable and waveform scroll state, and hands them by name to onDragEnd on each call.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.krafiks.WaveformScrollState

internal class ScreenshotDragEndHandler(
        private val laneHeight: Float,
        private val scope: CoroutineScope,
        private val canDrag: State<Boolean>,
        private val dragOffset: MutableFloatState,
        private val focusedLanePosition: MutableState<Int>,
        private val chartLines: MutableState<Int>,
        private val drawFullLanes: State<Int>,
        private val animatedOffsetY: Animatable<Float, AnimationVector1D>,
        private val waveformScrollState: WaveformScrollState
) : () -> Unit {

    override fun invoke() {
        // State holders are passed rather than their values, so anything onDragEnd reads from them
        // reflects the moment the drag ends, not when this handler was built.
        onDragEnd(
                laneHeight = laneHeight,
                scope = scope,
                canDrag = canDrag,
                dragOffset = dragOffset,
                focusedLanePosition = focusedLanePosition,
                chartLines = chartLines,
                drawFullLanes = drawFullLanes,
                animatedOffsetY = animatedOffsetY,
                waveformScrollState = waveformScrollState
        )
    }
}
