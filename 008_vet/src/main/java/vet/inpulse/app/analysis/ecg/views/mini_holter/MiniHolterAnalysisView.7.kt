package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

// Helpers for the mini holter view: they read and write compose state, work out the range of
// samples to attach to a report screenshot, and update the button and menu layout.

private fun LayoutCoordinates.updateButtonSize(buttonSize: MutableState<IntSize>) {
    buttonSize.value = this.size
}

private val State<IntOffset>.offset: IntOffset
    get() = this.value

// Maps the focused lane position to the first and last sample index shown in the screenshot.
private fun Animatable<Float, *>.attachScreenshotRange(
    laneHeight: Float,
    pixelsPerSample: Float,
    chartDataSize: Int,
    onAttachScreenshotToReport: (sampleRange: IntRange, pageOrientation: PageOrientation, chartLines: Int) -> Unit,
    laneIndexesSize: State<Int>,
    firstFocusedLaneXPosition: MutableState<Float>,
    totalSamples: State<Int>,
    screenshotOrientation: MutableState<PageOrientation>,
    chartLines: MutableState<Int>,
) {
    val firstFocusedLaneYPosition = this.value

    // Whole lanes scrolled past the top; floor keeps a partly visible lane counted as the current
    // one. Example: y 250 with laneHeight 100 gives 2.
    val lanesOffset = floor(firstFocusedLaneYPosition / laneHeight).roundToInt()
    val indexesOffset = lanesOffset * laneIndexesSize.value
    // ceil skips a sample cut by the left edge. Example: x 10.5 at 2 px per sample gives 6, so
    // with 2 lanes of 1000 indexes the start is 2006.
    val initialIndex =
        indexesOffset + ceil(firstFocusedLaneXPosition.value / pixelsPerSample).roundToInt()
    // The range covers totalSamples samples but is clipped to the last data index; if initialIndex
    // already passes it, the range is empty.
    val finalIndex = (initialIndex + (totalSamples.value - 1)).coerceAtMost(chartDataSize - 1)

    onAttachScreenshotToReport(
        IntRange(
            initialIndex,
            finalIndex
        ), screenshotOrientation.value, chartLines.value
    )
}

private var MutableState<Boolean>.isCompactMode: Boolean
    get() = this.value
    set(value) { this.value = value }

private val State<Modifier>.itemsModifier: Modifier
    get() = this.value

// The menu switches to compact mode when it is narrower than 500 px.
private fun LayoutCoordinates.updateCompactMode(compactMode: MutableState<Boolean>) {
    val currentWidth = this.size.width
    // The 500 limit is in pixels, not dp, so it shifts with screen density.
    compactMode.isCompactMode = currentWidth < 500
}
