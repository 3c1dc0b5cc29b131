/*
 * Handles drag gestures on a lane-based waveform chart, where a vertical drag moves which lane is
 * focused and a horizontal drag shifts the focused lane's x position. All state lives in Compose
 * state objects that the caller passes in. Per gesture, onDragStart zeroes the accumulated
 * vertical offset, onDrag adds to it and snaps an Animatable to the clamped position, and
 * onDragEnd decides whether the focused lane index changes and animates to that lane's top. Small
 * helpers compute canvas width in samples and a cap on lane samples.
 */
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
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.PageOrientation
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sign

/**
 * Rounds up so a partial sample at the right edge still counts; for example, width 1000 at 3 px
 * per sample gives ceil(333.3) = 334.
 */
private fun canvasWidthInSamples(pixelsPerSample: Float, canvasSize: MutableState<Size>): Int {
    return ceil(canvasSize.value.width / pixelsPerSample).toInt()
}

private fun laneIndexCount(laneIndexesSize: State<Int>): Int {
    return laneIndexesSize.value
}

private fun laneSampleLimit(
    speed: Float,
    samplingFrequency: Float,
    chartDataSize: Int,
    screenshotOrientation: MutableState<PageOrientation>,
    chartLines: MutableState<Int>
): Int {
    // Samples per lane from the PDF report layout for this speed, frequency and orientation, times
    // the lane count, capped at the available data; for example, 500 × 4 = 2000, cut to 1500 if
    // only 1500 samples exist.
    return (getEcgReportPdfWaveformChartLaneSamplesSize(
        speed,
        samplingFrequency,
        screenshotOrientation.value
    ) * chartLines.value).coerceAtMost(chartDataSize)
}

internal fun onDragStart(dragOffset: MutableFloatState, offset: Offset) {
    // Zeroing here makes dragOffset the displacement since this gesture began.
    dragOffset.floatValue = 0f
}

internal fun onDrag(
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
    // Update drag offset
    dragOffset.floatValue += dragAmount.y

    firstFocusedLaneXPosition.value =
        (firstFocusedLaneXPosition.value + dragAmount.x).coerceIn(
            0f,
            canvasSize.value.width
        )

    // Bounds stop the view above the first lane or past where the last drawFullLanes lanes fill
    // it; for example, laneHeight 100, focused 2, 10 lines and 4 full lanes give [-200, 400].
    val maxDragUp = -(focusedLanePosition.value * laneHeight)
    val maxDragDown =
        (chartLines.value - drawFullLanes.value - focusedLanePosition.value) * laneHeight

    // dragOffset stays unclamped, so movement past a bound must be dragged back before the chart
    // moves again.
    val clampedOffset = dragOffset.floatValue.coerceIn(maxDragUp, maxDragDown)

    scope.launch {
        // snapTo jumps without animation so the chart tracks the finger; offset 400 with focused 2
        // gives 600.
        animatedOffsetY.snapTo(clampedOffset + focusedLanePosition.value * laneHeight)
    }
}

internal fun onDragEnd(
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
    val clampedOffset = dragOffset.floatValue.coerceIn(
        -(focusedLanePosition.value * laneHeight),
        (chartLines.value - drawFullLanes.value - focusedLanePosition.value) * laneHeight
    )

    // Snap to nearest lane if more than 30% dragged
    val snapThreshold = laneHeight * 0.3f
    val absoluteDrag = abs(clampedOffset)
    // With laneHeight 100, an offset of 140 moves ceil(1.4) = 2 lanes, -40 moves floor(-0.4) = -1,
    // and 20 stays under the threshold of 30.
    if (absoluteDrag > snapThreshold) {
        val laneDelta = if (clampedOffset.sign > 0) {
            ceil(clampedOffset / laneHeight).toInt()
        } else {
            floor(clampedOffset / laneHeight).toInt()
        }

        focusedLanePosition.value += laneDelta
    }

    // Animate to the final position (the real position of the top of the focused lane)
    scope.launch {
        // For example, scroll 250, lane height 100 and focused 3 give -50 + 300 = 250.
        animatedOffsetY.animateTo(-(waveformScrollState.scrollPosition % laneHeight) + focusedLanePosition.value * laneHeight)
    }
}

private fun onDragEndFromFling(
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
) {
    // Ends a fling like a drag release, so lane snapping and the settle animation match.
    onDragEnd(
        laneHeight,
        scope,
        canDrag,
        dragOffset,
        focusedLanePosition,
        chartLines,
        drawFullLanes,
        animatedOffsetY,
        waveformScrollState
    )
}
