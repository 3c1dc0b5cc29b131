/*
 * Builds the overlay drawn over the Mini Holter ECG chart, along with helpers that switch its
 * modes and access its state. The overlay reads hoisted Compose states through small read and
 * write helpers. It always shows the current heart rate, and it can also show an arrhythmia ruler
 * or a screenshot-size preview, plus a highlight around a target sample index. Each toggle helper
 * turns the other mode off and cancels any ruler drag. Screenshot ranges are picked relative to
 * the visible window and shifted to absolute sample indices before they are handed back.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.views.MiniHolterArrhythmiaRulerView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.math.floor
import kotlin.math.roundToInt

// Overlay drawn over the chart: heart rate, arrhythmia ruler, screenshot preview and the
// highlight of the index to scroll to.
@Composable
private fun BoxScope.MiniHolterOverlay(
    currentChartHeartRate: Int?,
    density: Density,
    chartSamplingFrequency: Float,
    waveformScrollState: WaveformScrollState,
    chartData: List<OfflineEcgChartData>,
    speed: EcgSpeed,
    defaultReportChartLines: Int,
    reportChartLinesOptions: List<Int>,
    visibleStartIndex: State<Int>,
    onAttachScreenshotToReport: (IntRange, PageOrientation, Int) -> Unit,
    showScreenshotPreview: MutableState<Boolean>,
    indexToScroll: Int?,
    laneSize: State<Int>,
    laneHeightPx: State<Float>,
    pixelsPerSample: State<Float>,
    onScrollToIndexPerformed: () -> Unit,
    ecgSignalColor: Color,
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    lastDataOffset: State<Offset>,
    arrhythmiaRulerStart: MutableState<Offset>,
    arrhythmiaRulerEnd: MutableState<Offset>,
    arrhythmiaRulerDragState: MutableState<DragState>,
) {
    // The heart rate text is drawn in every mode and sits in the bottom-start corner of the box.
    CurrentHeartRateTextView(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        currentChartHeartRate = currentChartHeartRate,
    )

    // The ruler is composed only while ruler mode is on. Its height follows lastDataOffset.y,
    // converted from pixels to dp, so it covers only the rows that hold data.
    if (readArrhythmiaRulerModeEnabled(arrhythmiaRulerModeEnabled)) {
        val lastDataOffset = readLastDataOffset(lastDataOffset)
        val lastDataHeightDp = with(density) { lastDataOffset.y.toDp() }

        // The handler is remembered without keys, so one instance survives recompositions. It
        // writes drag start, end and state into the hoisted states, which the ruler view reads
        // back below.
        val rulerDragHandler = remember {
            ArrhythmiaRulerDragHandler(
                arrhythmiaRulerStart = arrhythmiaRulerStart,
                arrhythmiaRulerEnd = arrhythmiaRulerEnd,
                arrhythmiaRulerDragState = arrhythmiaRulerDragState,
            )
        }

        // pointerInput is keyed on Unit, so recomposition does not restart gesture detection, and
        // the remembered handler keeps receiving the same pointer stream.
        MiniHolterArrhythmiaRulerView(
            rulerStart = readArrhythmiaRulerStart(arrhythmiaRulerStart),
            rulerEnd = readArrhythmiaRulerEnd(arrhythmiaRulerEnd),
            laneHeightPx = readLaneHeightPx(laneHeightPx),
            pixelsPerSample = readPixelsPerSample(pixelsPerSample),
            samplingFrequency = chartSamplingFrequency,
            scrollState = waveformScrollState,
            modifier = Modifier
                .fillMaxWidth()
                .height(lastDataHeightDp)
                .pointerHoverIcon(PointerIcon.Crosshair)
                .pointerInput(Unit, rulerDragHandler),
        )
    }

    // The preview needs at least one chart chunk. totalSamplesCount sums the stored samples of
    // every chunk, so the preview works against the full recording, not just the visible window.
    if (readShowScreenshotPreview(showScreenshotPreview) && chartData.isNotEmpty()) {
        val totalSamplesCount = chartData.sumOf { it.data.data.storage.size }
        MiniHolterScreenshotSizePreviewView(
            modifier = Modifier
                .fillMaxSize(),
            totalSamplesCount = totalSamplesCount,
            laneHeightPx = readLaneHeightPx(laneHeightPx),
            scrollState = waveformScrollState,
            pixelsPerSample = readPixelsPerSample(pixelsPerSample),
            ecgSpeed = speed.speedValue,
            samplingFrequency = chartSamplingFrequency,
            defaultReportChartLines,
            reportChartLinesOptions,
            onRangeSelected = remember(
                visibleStartIndex,
                onAttachScreenshotToReport,
                showScreenshotPreview
            ) {
                { relativeSelectedRange, pageOrientation, reportChartLines ->
                    val absolutedRange = IntRange(
                        start = relativeSelectedRange.first + readVisibleStartIndex(
                            visibleStartIndex
                        ),
                        endInclusive = relativeSelectedRange.last + readVisibleStartIndex(
                            visibleStartIndex
                        ),
                    )
                    // The preview reports ranges relative to the visible start. For example, with
                    // a visible start of 1000, a selection of 20..519 becomes 1020..1519. The
                    // preview is then closed, so each selection attaches once.
                    onAttachScreenshotToReport(absolutedRange, pageOrientation, reportChartLines)
                    writeShowScreenshotPreview(showScreenshotPreview, false)
                }
            },
        )
    }

    // Draws a highlight rectangle around indexToScroll, coloured like the ECG signal.
    // onScrollToIndexPerformed is passed as the onValueFound callback.
    ValueTriggeredRectEffect(
        modifier = Modifier.fillMaxSize(),
        value = indexToScroll,
        findRectMapper = remember(
            visibleStartIndex,
            laneSize, laneHeightPx,
            pixelsPerSample
        ) {
            {
                // The highlight has a fixed width of 180 px and is centred on the sample, since
                // half the width is subtracted from x below.
                val strokeLineWidth = 180f
                // The lane is the floor of the offset from the visible start divided by the lane
                // length. For example, with visibleStart 1000, laneSize 500 and index 1750, the
                // offset is 750 and the lane is 1. An index before the visible start gives a
                // negative lane, which places the rectangle above the canvas.
                val lanePosition =
                    floor((it - readVisibleStartIndex(visibleStartIndex)) / readLaneSize(laneSize).toFloat()).roundToInt()
                val startYPosition = lanePosition * readLaneHeightPx(laneHeightPx)
                // Continuing the example: 1750 - 1000 - 1*500 = 250 samples into the lane. With
                // pixelsPerSample 2, x = 500 - 90 = 410, so the rectangle spans 410..590
                // horizontally and one lane height vertically.
                val startIndexInLane =
                    it - readVisibleStartIndex(visibleStartIndex) - lanePosition * readLaneSize(laneSize)
                val startXPosition =
                    startIndexInLane * readPixelsPerSample(pixelsPerSample) - strokeLineWidth / 2
                Rect(
                    top = startYPosition,
                    left = startXPosition,
                    right = startXPosition + strokeLineWidth,
                    bottom = startYPosition + readLaneHeightPx(laneHeightPx),
                )
            }
        },
        onValueFound = onScrollToIndexPerformed,
        color = ecgSignalColor,
    )
}

// Showing the screenshot preview turns the arrhythmia ruler off and cancels its drag.
private fun onScreenshotPreviewToggled(
    showScreenshotPreview: MutableState<Boolean>,
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    enabled: Boolean,
) {
    // Opening or closing the preview always disables ruler mode. The drag is cancelled so that no
    // half-finished ruler gesture survives the switch.
    writeShowScreenshotPreview(showScreenshotPreview, enabled)
    writeArrhythmiaRulerModeEnabled(arrhythmiaRulerModeEnabled, false)
    writeArrhythmiaRulerDragState(arrhythmiaRulerDragState, DragState.DragCancel)
}

// Toggling the arrhythmia ruler hides the screenshot preview and cancels the ruler drag.
private fun onArrhythmiaRulerModeToggled(
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    showScreenshotPreview: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    enabled: Boolean,
) {
    // Ruler mode always hides the preview, even when the ruler is being turned off.
    writeArrhythmiaRulerModeEnabled(arrhythmiaRulerModeEnabled, enabled)
    writeShowScreenshotPreview(showScreenshotPreview, false)
    writeArrhythmiaRulerDragState(arrhythmiaRulerDragState, DragState.DragCancel)
}

/**
 * These accessors only read or assign .value. A read made during composition subscribes the caller
 * to later changes of that state.
 */
private fun readCanvasSize(canvasSize: MutableState<Size>): Size = canvasSize.value

private fun writeCanvasSize(canvasSize: MutableState<Size>, value: Size) {
    canvasSize.value = value
}

private fun readFocusedLanePosition(focusedLanePosition: MutableState<Int>): Int = focusedLanePosition.value

private fun writeFocusedLanePosition(focusedLanePosition: MutableState<Int>, value: Int) {
    focusedLanePosition.value = value
}

private fun readFirstFocusedLaneXPosition(firstFocusedLaneXPosition: MutableState<Float>): Float =
    firstFocusedLaneXPosition.value

private fun writeFirstFocusedLaneXPosition(firstFocusedLaneXPosition: MutableState<Float>, value: Float) {
    firstFocusedLaneXPosition.value = value
}
