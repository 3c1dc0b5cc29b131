package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.krafiks.WaveformScrollState
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sign

fun onDragStart(
    dragOffset: MutableFloatState,
    offset: Offset
) {
    // Each gesture builds its own offset from zero.
    dragOffset.floatValue = 0f
}

fun onDrag(
    laneHeight: Float,
    scope: CoroutineScope,
    canDrag: State<Boolean>,
    dragOffset: MutableFloatState,
    firstFocusedLaneXPosition: MutableState<Float>,
    canvasSize: MutableState<Size>,
    focusedLanePosition: MutableState<Int>,
    chartLines: MutableState<Int>,
    drawFullLanes: State<Int>,
    animatedOffsetY: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset
) {
    if (!canDrag.value) return

    dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
    firstFocusedLaneXPosition.value = (firstFocusedLaneXPosition.value + dragAmount.x)
        .coerceIn(0f, canvasSize.value.width)

    // The bounds keep the focused lane between the first lane and the last spot from which the
    // full lanes drawn still fit the chart lines.
    val newOffset = dragOffset.floatValue.coerceIn(
        minimumValue = -(focusedLanePosition.value * laneHeight),
        maximumValue = (chartLines.value - drawFullLanes.value - focusedLanePosition.value) * laneHeight
    )

    scope.launch {
        // Snaps with no animation so the view follows the finger; the focused lane's offset is
        // added back since dragOffset is relative to it.
        animatedOffsetY.snapTo(newOffset + (focusedLanePosition.value * laneHeight))
    }
}

fun onDragEnd(
    laneHeight: Float,
    scope: CoroutineScope,
    canDrag: State<Boolean>,
    dragOffset: MutableFloatState,
    focusedLanePosition: MutableState<Int>,
    chartLines: MutableState<Int>,
    drawFullLanes: State<Int>,
    animatedOffsetY: Animatable<Float, AnimationVector1D>,
    waveformScrollState: WaveformScrollState
) {
    if (!canDrag.value) return

    // Same clamp as during the drag, so the release sees the offset that was actually shown even
    // if the finger went past the first or last lane.
    val diff = dragOffset.floatValue.coerceIn(
        minimumValue = -(focusedLanePosition.value * laneHeight),
        maximumValue = (chartLines.value - drawFullLanes.value - focusedLanePosition.value) * laneHeight
    )
    // Move the focus to another lane only once the drag exceeds 30% of a lane height
    if (abs(diff) > (laneHeight * 0.3f)) {
        // Rounds away from zero: with lane height 100, a drag of 40 gives one step and a drag of
        // -140 gives minus two, so any drag past the threshold moves at least one lane.
        val steps = if (sign(diff) > 0) {
            ceil(diff / laneHeight).toInt()
        } else {
            floor(diff / laneHeight).toInt()
        }
        focusedLanePosition.value += steps
    }

    scope.launch {
        // Settles on the focused lane, minus the part of the scroll position that falls inside a
        // lane, so lanes line up again after a partial drag.
        animatedOffsetY.animateTo(-(waveformScrollState.scrollPosition % laneHeight) + (focusedLanePosition.value * laneHeight))
    }
}

/**
 * Velocity is ignored; this behaves the same as a plain drag end.
 */
private fun onDragEndWithVelocity(
    laneHeight: Float,
    scope: CoroutineScope,
    canDrag: State<Boolean>,
    dragOffset: MutableFloatState,
    focusedLanePosition: MutableState<Int>,
    chartLines: MutableState<Int>,
    drawFullLanes: State<Int>,
    animatedOffsetY: Animatable<Float, AnimationVector1D>,
    waveformScrollState: WaveformScrollState,
    velocity: Velocity
) = onDragEnd(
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
