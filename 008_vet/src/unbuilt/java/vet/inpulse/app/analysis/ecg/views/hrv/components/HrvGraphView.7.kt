/*
 * Thin accessors unwrap Compose State and MutableState holders for the HRV chart and its draggable
 * horizontal line, and the setters replace the held value. No state lives here: every holder is
 * passed in by the caller. The selection check first maps the selected range from original-signal
 * indexes onto the down-sampled chart signal, then turns both ends into durations at the chart
 * sampling frequency and compares their difference with five seconds. The annotation composable
 * styles its line from chart settings.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.HorizontalLineAnnotation
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraphScope
import kotlin.ranges.IntRange
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.core.models.model.HrvPoint

// This file holds a part of the HRV graph helpers: reads and writes of chart state
// for the HRV chart and the draggable horizontal line, a duration check on the
// selection, and the composable that draws a heart-rate line annotation.
private fun hrvChartReadAbsoluteData(state: State<List<List<HrvPoint>>>) = state.value
/**
 * Reading state.value inside a composition records the read, so the calling composable recomposes
 * when the holder changes.
 */
private fun hrvChartReadSelectedAbsoluteIndexes(state: State<IntRange>) = state.value
private fun hrvChartReadVisibleDataPoints(state: State<List<HrvPoint>>) = state.value
private fun hrvChartReadBpmValues(state: State<List<Float>>) = state.value
private fun hrvChartReadMinBpm(state: State<Float>) = state.value
private fun hrvChartReadMaxBpm(state: State<Float>) = state.value
private fun hrvChartReadYAxisRange(state: State<IntRange>) = state.value
private fun hrvChartReadViewSize(state: MutableState<SizeAndDensity>) = state.value
/**
 * Assigning state.value notifies every snapshot reader of this holder, which then recomposes.
 */
private fun hrvChartWriteViewSize(state: MutableState<SizeAndDensity>, value: SizeAndDensity) { state.value = value }
private fun hrvChartReadPixelsPerBpm(state: State<Float>) = state.value
private fun hrvChartReadPixelsPerSample(state: State<Float>) = state.value
private fun hrvChartReadClickState(state: MutableState<ClickState>) = state.value
private fun hrvChartWriteClickState(state: MutableState<ClickState>, value: ClickState) { state.value = value }
private fun hrvChartReadClickedOffset(state: MutableState<Offset>) = state.value
private fun hrvChartWriteClickedOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
private fun hrvChartReadDragState(state: MutableState<DragState>) = state.value
private fun hrvChartWriteDragState(state: MutableState<DragState>, value: DragState) { state.value = value }
private fun hrvChartReadSelectionStart(state: MutableState<Float>) = state.value
private fun hrvChartWriteSelectionStart(state: MutableState<Float>, value: Float) { state.value = value }
/**
 * Selection end is nullable, and null passes through both the reader and the writer unchanged.
 */
private fun hrvChartReadSelectionEnd(state: MutableState<Float?>) = state.value
private fun hrvChartWriteSelectionEnd(state: MutableState<Float?>, value: Float?) { state.value = value }
private fun hrvChartReadSelectionDirection(state: MutableState<DragDirection>) = state.value
private fun hrvChartWriteSelectionDirection(state: MutableState<DragDirection>, value: DragDirection) { state.value = value }

/**
 * Returns true when the selected range, measured on the down-sampled chart signal,
 * spans less than 5 seconds.
 */
private fun isSelectionShorterThanFiveSeconds(
    waveformsInfos: AnalysisWaveformsInfos,
    selectedAbsoluteIndexes: State<IntRange>,
): Boolean {
    // The selection is held in original-signal indexes, but chartSamplingFrequency describes the
    // down-sampled signal, so the indexes are converted before any duration is computed.
    val downSampledAbsoluteIndexes = convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
        hrvChartReadSelectedAbsoluteIndexes(selectedAbsoluteIndexes),
        waveformsInfos,
    )

    // Only the first and last indexes of the converted range matter; any step in the range is
    // ignored.
    val initialDuration = sampleIndexToDuration(
        downSampledAbsoluteIndexes.first,
        waveformsInfos.chartSamplingFrequency,
    )
    val finalDuration = sampleIndexToDuration(
        downSampledAbsoluteIndexes.last,
        waveformsInfos.chartSamplingFrequency,
    )

    // The comparison is strict: ends at 2 s and 6.5 s give 4.5 s and true, while exactly 5 s gives
    // false. If the last end maps to an earlier duration than the first, the difference is
    // negative and the result is true.
    return finalDuration - initialDuration < 5.seconds
}
private fun hrvChartReadShowMilliseconds(state: State<Boolean>) = state.value

/**
 * Draws a horizontal line marker at [yValue] on the given graph scope, using the chart's
 * line marker opacity and thickness.
 */
@Composable
private fun hrvChartPutAnnotation(
    scope: XYGraphScope<Int, Int>,
    chartConfig: ChartSettingsData,
    yValue: Int,
    color: Color,
) {
    // color.copy replaces the color's own alpha with the configured opacity, and the configured
    // thickness is read as dp.
    scope.HorizontalLineAnnotation(
        yValue,
        LineStyle(
            brush = SolidColor(color.copy(alpha = chartConfig.lineMarkerColorOpacity.value)),
            strokeWidth = chartConfig.lineMarkerThickness.value.dp,
        ),
    )
}
private fun hrvChartReadUseCabrera(state: State<Boolean>) = state.value
private fun hrvChartReadCalculusLeadName(state: State<String>) = state.value

// Draggable line state reads and writes
private fun draggableLineReadCurrentYValue(state: MutableState<Int>) = state.value
/**
 * Current Y is an integer, matching the Int y axis of the XYGraphScope<Int, Int> used by the
 * annotation.
 */
private fun draggableLineWriteCurrentYValue(state: MutableState<Int>, value: Int) { state.value = value }
private fun draggableLineReadDragState(state: MutableState<DragState>) = state.value
private fun draggableLineWriteDragState(state: MutableState<DragState>, value: DragState) { state.value = value }
/**
 * hasMoved is taken as a read-only State, so this group has no writer for it.
 */
private fun draggableLineReadHasMoved(state: State<Boolean>) = state.value
/**
 * Accumulated drag Y is a Float, unlike the integer current and initial Y values.
 */
private fun draggableLineReadAccumulatedDragY(state: MutableState<Float>) = state.value
private fun draggableLineWriteAccumulatedDragY(state: MutableState<Float>, value: Float) { state.value = value }
private fun draggableLineReadInitialDragY(state: MutableState<Int>) = state.value
private fun draggableLineWriteInitialDragY(state: MutableState<Int>, value: Int) { state.value = value }
/**
 * Line points use Int coordinates on both axes, the same types as the graph scope.
 */
private fun draggableLineReadLinePoints(state: State<List<Point<Int, Int>>>) = state.value
