/*
 * Private helpers behind the screenshot controls of the mini Holter analysis view. They record a
 * button's measured size and turn the chart's scrolled position into the range of sample indexes a
 * report screenshot covers. They also draw the controls for page orientation and number of chart
 * lines. None of them keeps state: selections come in as parameters and go back out through
 * callbacks, so the caller owns the current orientation and line count.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.shared.models.PageOrientation

private fun onButtonGloballyPositioned(
    buttonSize: MutableState<IntSize>,
    coordinates: LayoutCoordinates,
) {
    // Writing into the MutableState lets composables that read the button size pick up the latest
    // measured size whenever layout changes.
    buttonSize.value = coordinates.size
}

/**
 * The Density receiver is not used; the current offset value is returned as it is.
 */
private fun Density.buttonOffset(buttonOffset: State<IntOffset>): IntOffset = buttonOffset.value

// Maps the focused lane position to the range of samples captured in the screenshot.
private fun attachScreenshotToReport(
    animatedOffsetY: Animatable<Float, *>,
    laneHeight: Float,
    pixelsPerSample: Float,
    chartDataSize: Int,
    laneIndexesSize: Int,
    firstFocusedLaneXPosition: Float,
    totalSamples: Int,
    screenshotOrientation: PageOrientation,
    chartLines: Int,
    onAttachScreenshotToReport: (IntRange, PageOrientation, Int) -> Unit,
) {
    val firstFocusedLaneYPosition = animatedOffsetY.value
    // Converts the vertical scroll into whole lanes. For example, an offset of 250 with a lane
    // height of 100 gives 2.5, floored to 2.
    val lanesOffset = floor(firstFocusedLaneYPosition / laneHeight).roundToInt()
    // Each full lane above the focused one adds laneIndexesSize samples, so 2 lanes of 500 samples
    // give 1000.
    val indexesOffset = lanesOffset * laneIndexesSize
    // The horizontal position is rounded up to a sample. For example, x = 30.2 at 2 pixels per
    // sample gives 15.1, which becomes 16, so the start index is 1016.
    val initialIndex = indexesOffset + ceil(firstFocusedLaneXPosition / pixelsPerSample).roundToInt()
    // The end is capped at the last chart sample. With 2000 samples it would be 3015, but it
    // becomes 2999 when the chart holds 3000 samples.
    val finalIndex = (initialIndex + totalSamples - 1).coerceAtMost(chartDataSize - 1)
    onAttachScreenshotToReport(initialIndex..finalIndex, screenshotOrientation, chartLines)
}

@Composable
private fun portraitOrientationButton(
    screenshotOrientation: PageOrientation,
    onSetScreenshotOrientation: (PageOrientation) -> Unit,
) {
    // The click only reports PORTRAIT; the highlight changes once the caller passes the new
    // orientation back in.
    IconButton(onClick = { onSetScreenshotOrientation(PageOrientation.PORTRAIT) }) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Note,
            contentDescription = null,
            modifier = Modifier
                .rotate(-90f)
                .size(36.dp),
            tint = when (screenshotOrientation) {
                // The same icon serves both buttons, and only the selected orientation gets the
                // primary tint.
                PageOrientation.PORTRAIT -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}

@Composable
private fun landscapeOrientationButton(
    screenshotOrientation: PageOrientation,
    onSetScreenshotOrientation: (PageOrientation) -> Unit,
) {
    IconButton(onClick = { onSetScreenshotOrientation(PageOrientation.LANDSCAPE) }) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Note,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = when (screenshotOrientation) {
                PageOrientation.LANDSCAPE -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}

@Composable
private fun chartLinesDropdown(
    chartLines: Int,
    reportChartLinesOptions: List<Int>,
    onSetChartLines: (Int) -> Unit,
) {
    // The current line count and its options are passed straight through, and a selection goes
    // back through onSetChartLines.
    GenericListDropdownMenu(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.primary),
        textColor = MaterialTheme.colorScheme.onPrimary,
        selectedItem = chartLines,
        items = reportChartLinesOptions,
        onItemSelected = onSetChartLines,
    )
}
