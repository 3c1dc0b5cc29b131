/*
 * Draws the dimmed areas and outlined window of a sample preview over a chart canvas and offers a
 * floating row of buttons for attaching that window to a report as a screenshot. The drawing
 * routine reads the left, preview and right sizes plus a horizontal offset from Compose state and
 * writes the canvas size back into shared state. The button row turns the window's left-edge pixel
 * position into a sample index range and passes it, with the chosen page orientation, to a
 * callback.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.views.DefaultIconButton
import vet.inpulse.app.shared.views.drawUnfocusedArea
import vet.inpulse.shared.models.PageOrientation
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Thin getters and setters over MutableState values; each reads or assigns `value` and does
 * nothing else.
 */
private fun MutableState<DragState>.getArrhythmiaRulerDragState() = value
private fun MutableState<DragState>.setArrhythmiaRulerDragState(state: DragState) {
    value = state
}
private fun MutableState<Offset>.getArrhythmiaRulerStart() = value
private fun MutableState<Offset>.setArrhythmiaRulerStart(offset: Offset) {
    value = offset
}
private fun MutableState<Offset>.getArrhythmiaRulerEnd() = value
private fun MutableState<Offset>.setArrhythmiaRulerEnd(offset: Offset) {
    value = offset
}

private fun MutableState<Float>.getOffsetX() = value
private fun MutableState<Float>.setOffsetX(offset: Float) {
    value = offset
}
private fun MutableState<Size>.getCanvasSize() = value
private fun MutableState<Size>.setCanvasSize(size: Size) {
    value = size
}
private fun MutableState<PageOrientation>.getScreenshotOrientation() = value

/**
 * Pixel width spanned by all samples, e.g. 500 samples at 2 px per sample gives 1000 px.
 */
private fun totalSamplesWidth(pixelsPerSample: Float, totalSamples: State<Int>): Float =
    totalSamples.value * pixelsPerSample

// Dims the areas left and right of the preview window and outlines the window itself
private fun DrawScope.drawVisibleSamplesIndicator(
    unfocusedColor: Color,
    focusedColor: Color,
    canvasSize: MutableState<Size>,
    leftSize: State<Size>,
    offsetX: MutableState<Float>,
    previewSize: State<Size>,
    rightSize: State<Size>,
) {
    // Each draw pass stores the current draw size in the shared state, so code reading canvasSize
    // gets the size from the latest draw.
    canvasSize.setCanvasSize(size)
    // The left dimmed area starts at the canvas origin, and its width comes from leftSize rather
    // than from offsetX.
    drawUnfocusedArea(unfocusedColor, Offset(0f, 0f), leftSize.value)
    drawRect(
        color = focusedColor,
        topLeft = Offset(offsetX.getOffsetX(), 0f),
        size = previewSize.value,
        style = Stroke(width = 2.dp.toPx()),
    )
    // The right dimmed area begins at the preview's right edge, offsetX plus the preview width.
    drawUnfocusedArea(
        unfocusedColor,
        Offset(offsetX.getOffsetX() + previewSize.value.width, 0f),
        rightSize.value,
    )
}

/**
 * Row of three icon buttons: attach a screenshot, pick portrait and pick landscape. buttonOffset
 * moves the row, and onButtonPositioned receives the row's measured size, which includes the end
 * padding, background and inner padding applied after it.
 */
@Composable
private fun MiddleButton(screenshotOrientation: PageOrientation, pixelsPerSample: Float, totalSamples: Int, chartDataSize: Int, onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit, onScreenshotOrientationChanged: (PageOrientation) -> Unit, buttonOffset: IntOffset, startPx: Float, onButtonPositioned: (IntSize) -> Unit, ) {
    Row(
        modifier = Modifier
            .padding(start = 8.dp)
            .offset { buttonOffset }
            .onGloballyPositioned { coords -> onButtonPositioned(coords.size) }
            .padding(end = 8.dp)
            .background(
                Color.White.copy(alpha = 0.5f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val orientationIsPortrait = screenshotOrientation == PageOrientation.PORTRAIT
        // Example: startPx 251 and pixelsPerSample 2 give ceil(125.5) = 126. With totalSamples 500
        // the end is 626, capped at chartDataSize - 1 = 599 when chartDataSize is 600, so the
        // range is 126 until 599 and holds samples 126 to 598.
        DefaultIconButton(
            onClick = {
                // Samples covered by the preview window, starting at its left edge
                val startIndex = ceil(startPx / pixelsPerSample).roundToInt()
                val endIndex = (startIndex + totalSamples).coerceAtMost(chartDataSize - 1)
                val selectionRange = startIndex until endIndex
                onAttachScreenshotToReport(selectionRange, screenshotOrientation)
            },
            imageVector = Icons.AutoMirrored.Filled.Note,
            iconSize = 24.dp,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.padding(start = 8.dp))
        // The portrait button uses the same icon turned by -90 degrees and shows the primary color
        // only while portrait is the current orientation.
        DefaultIconButton(
            onClick = { onScreenshotOrientationChanged(PageOrientation.PORTRAIT) },
            imageVector = Icons.AutoMirrored.Filled.Note,
            iconSize = 24.dp,
            color = if (orientationIsPortrait) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            rotation = -90f,
        )
        Spacer(modifier = Modifier.width(24.dp))
        // The landscape button keeps the icon unrotated and shows the primary color only while
        // landscape is selected, so at most one orientation button is highlighted at a time.
        DefaultIconButton(
            onClick = { onScreenshotOrientationChanged(PageOrientation.LANDSCAPE) },
            imageVector = Icons.AutoMirrored.Filled.Note,
            iconSize = 24.dp,
            color = if (screenshotOrientation == PageOrientation.LANDSCAPE) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
