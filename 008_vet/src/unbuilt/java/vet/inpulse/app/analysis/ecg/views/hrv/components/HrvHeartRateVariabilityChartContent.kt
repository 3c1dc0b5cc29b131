/*
 * Draws a heart-rate chart with koalaplot's XYGraph. The x axis is a sample-index axis whose
 * labels show elapsed time, and the y axis is heart rate in bpm. The plotted content is left to
 * HrvHeartRateVariabilityChartBody. The class takes all its inputs as constructor properties, and
 * calling the instance as a composable builds grid styles, axis titles and label formatters, then
 * passes nearly every property on unchanged to the body. The click, drag, selection and view-size
 * state holders are passed through as the same objects, so the caller and the body share them.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiac_frequency_text
import zalnenex.app.generated.resources.milliseconds
import zalnenex.app.generated.resources.minutes
import zalnenex.app.generated.resources.seconds
import zalnenex.app.generated.resources.time_text

import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import io.github.koalaplot.core.xygraph.XYGraph

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.theme.EcgAnalysisColors
import vet.inpulse.core.models.model.HrvPoint

/**
 * Holds the chart's configuration and shared state. Through its operator invoke, an instance is
 * called like a composable function.
 */
class HrvHeartRateVariabilityChartContent(
    val analysisColors: EcgAnalysisColors,
    val chartConfig: ChartSettingsData,
    val indexesAxis: IntLinearAxisModel,
    val hrAxis: IntLinearAxisModel,
    val waveformsInfos: AnalysisWaveformsInfos,
    val showMilliseconds: State<Boolean>,
    val maxHeartRate: Int?,
    val meanHeartRate: Int?,
    val minHeartRate: Int?,
    val density: Density,
    val ecgChartVisibleDownSampledAbsoluteIndexes: IntRange,
    val yAxisRange: State<IntRange>,
    val viewSize: MutableState<SizeAndDensity>,
    val hrvAbsoluteData: State<List<List<HrvPoint>>>,
    val onRIndexClicked: (Int) -> Unit,
    val clickedOffset: MutableState<Offset>,
    val clickState: MutableState<ClickState>,
    val selectionStart: MutableState<Float>,
    val selectionEnd: MutableState<Float>,
    val selectionDirection: MutableState<DragDirection>,
    val dragState: MutableState<DragState>,
    val pixelsPerBpm: State<Float>,
    val editHeartRate: Boolean,
    val onMaxHeartRateChanged: (Int) -> Unit,
    val selectedAbsoluteIndexes: State<IntRange>,
    val onMeanHeartRateChanged: (Int) -> Unit,
    val onMinHeartRateChanged: (Int) -> Unit,
) {

    /**
     * Turns an original absolute sample index into a time label. The index is first mapped onto
     * the downsampled scale, then turned into a duration at the chart sampling frequency, then
     * formatted. showMilliseconds.value is read on each call, so labels follow the current toggle.
     */
    private fun formatAbsoluteTime(
        absoluteIndex: Int,
        waveformsInfos: AnalysisWaveformsInfos,
        showMilliseconds: State<Boolean>
    ): String {
        // The duration below is computed from chartSamplingFrequency, so the index must first be
        // put on that same downsampled scale, or times would be off by the downsampling ratio.
        val index = convertOriginalAbsoluteIndexToDownSampledIndex(
            absoluteIndex,
            waveformsInfos
        )
        val duration = sampleIndexToDuration(
            index,
            waveformsInfos.chartSamplingFrequency
        )
        return duration.toHoursMinutesSecondsString(
            showMilliseconds.value
        )
    }

    /**
     * Gives a plain decimal string with no unit, such as 120 for 120 bpm. Despite its name, it
     * labels the heart-rate axis, since the unit already sits in the axis title.
     */
    private fun formatIndex(index: Int): String {
        return index.toString()
    }

    @Composable
    operator fun invoke() {

        // All four styles share the configured grid thickness, and major and minor styles differ
        // only in colour. The Y-suffixed styles go to vertical grid lines, and the X-suffixed ones
        // go to horizontal grid lines.
        val hrvMinorGridLineStyleY = LineStyle(
            SolidColor(analysisColors.minorGrid),
            strokeWidth = chartConfig.gridThickness.value.dp
        )
        val hrvMajorGridLineStyleY = LineStyle(
            SolidColor(analysisColors.majorGrid),
            strokeWidth = chartConfig.gridThickness.value.dp
        )
        val hrvMinorGridLineStyleX = LineStyle(
            SolidColor(analysisColors.minorGrid),
            strokeWidth = chartConfig.gridThickness.value.dp
        )
        val hrvMajorGridLineStyleX = LineStyle(
            SolidColor(analysisColors.majorGrid),
            strokeWidth = chartConfig.gridThickness.value.dp
        )

        // The "(bpm)" unit is appended as a literal and is not taken from resources.
        val heartRate = stringResource(Res.string.cardiac_frequency_text) + " (bpm)"

        // The opening parenthesis is left open here, and each branch of xLabel below closes it.
        val timeText = stringResource(Res.string.time_text) + " (" +
                stringResource(Res.string.minutes) + ":" +
                stringResource(Res.string.seconds)
        // With milliseconds on, the title reads "<time> (<minutes>:<seconds>:<milliseconds>)".
        // Otherwise it reads "<time> (<minutes>:<seconds>)".
        val xLabel = timeText + if (showMilliseconds.value) {
            ":" + stringResource(Res.string.milliseconds) + ")"
        } else {
            ")"
        }
        // The key is the State object, not its value, so the same lambda survives toggling. It
        // still shows the new format, because formatAbsoluteTime reads the value on each call.
        val absoluteTimeForIndex = remember(waveformsInfos, showMilliseconds) {
            { absoluteIndex: Int ->
                formatAbsoluteTime(absoluteIndex, waveformsInfos, showMilliseconds)
            }
        }

        // Use formatIndex for Y-axis (heart rate) labels
        val indexesFormatter = remember {
            { absoluteIndex: Int ->
                formatIndex(absoluteIndex)
            }
        }

        // indexesAxis drives the x axis and hrAxis drives the y axis. Both label functions receive
        // Int values from these integer axis models.
        XYGraph(
            xAxisModel = indexesAxis,
            yAxisModel = hrAxis,
            xAxisLabels = absoluteTimeForIndex,
            xAxisTitle = xLabel,
            yAxisLabels = indexesFormatter,
            yAxisTitle = heartRate,
            horizontalMajorGridLineStyle = hrvMajorGridLineStyleX,
            horizontalMinorGridLineStyle = hrvMinorGridLineStyleX,
            verticalMajorGridLineStyle = hrvMajorGridLineStyleY,
            verticalMinorGridLineStyle = hrvMinorGridLineStyleY
        ) {
            // The body is composed inside the graph's content scope, so it draws within the axes
            // set up above. Callbacks and state holders are handed over unchanged.
            HrvHeartRateVariabilityChartBody(
                chartConfig = chartConfig,
                maxHeartRate = maxHeartRate,
                meanHeartRate = meanHeartRate,
                minHeartRate = minHeartRate,
                density = density,
                ecgChartVisibleDownSampledAbsoluteIndexes = ecgChartVisibleDownSampledAbsoluteIndexes,
                waveformsInfos = waveformsInfos,
                yAxisRange = yAxisRange,
                viewSize = viewSize,
                hrvAbsoluteData = hrvAbsoluteData,
                analysisColors = analysisColors,
                onRIndexClicked = onRIndexClicked,
                clickedOffset = clickedOffset,
                clickState = clickState,
                selectionStart = selectionStart,
                selectionEnd = selectionEnd,
                selectionDirection = selectionDirection,
                dragState = dragState,
                pixelsPerBpm = pixelsPerBpm,
                editHeartRate = editHeartRate,
                onMaxHeartRateChanged = onMaxHeartRateChanged,
                selectedAbsoluteIndexes = selectedAbsoluteIndexes,
                onMeanHeartRateChanged = onMeanHeartRateChanged,
                onMinHeartRateChanged = onMinHeartRateChanged
            )
        }
    }
}
