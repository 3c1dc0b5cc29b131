package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.ExperimentalHazeMaterialsApi
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiac_frequency_text
import zalnenex.app.generated.resources.heart_rate_variability
import zalnenex.app.generated.resources.milliseconds
import zalnenex.app.generated.resources.minutes
import zalnenex.app.generated.resources.seconds
import zalnenex.app.generated.resources.time_text
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import io.github.koalaplot.core.xygraph.XYGraph
import kotlin.math.abs
import kotlin.ranges.IntRange
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.TextButtonWithStatusView
import vet.inpulse.app.theme.EcgAnalysisColors

/**
 * Heart-rate variability chart over the ECG window that is currently visible. It draws drift lines
 * and a step line of the R–R heart rates, and, when editHeartRate is true, a hover marker and a
 * draggable handle for the selected range.
 */
@OptIn(ExperimentalHazeMaterialsApi::class)
@Composable
internal fun HrvHeartRateVariabilityChartView(
    modifier: Modifier = Modifier,
    hrAxis: IntLinearAxisModel,
    indexesAxis: IntLinearAxisModel,
    onExportHrvDataRequested: () -> Unit,
    exportHrvDataButtonStatus: State<ButtonStatus>,
    analysisColors: EcgAnalysisColors,
    chartSettings: State<ChartSettingsData?>,
    ecgChartVisibleDownSampledAbsoluteIndexes: IntRange,
    calculusLeadName: State<String>,
    currentSampleRateState: State<Long?>,
    yAxisRange: State<ClosedFloatingPointRange<Float>>,
    showMilliseconds: State<Boolean>,
    minHeartRate: Int?,
    maxHeartRate: Int?,
    meanHeartRate: Int?,
    onMinHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    hazeState: HazeState?,
    hrvAbsoluteData: State<List<HrvRelativeData>>,
    effectiveZoom: Float,
    effectiveOffset: Float,
    effectiveDimmedZoom: Float,
    isZoomActive: Boolean,
    snappedZoomWindowMs: Long,
    analysisLeads: State<List<Any>>,
    waveformsInfos: AnalysisWaveformsInfos,
    selectedAbsoluteIndexes: State<IntRange?>,
    onRIndexClicked: (Int) -> Unit,
    editHeartRate: Boolean
) {
    val density = LocalDensity.current
    val viewSize = remember { mutableStateOf(IntSize(0, 0)) }
    val clickedOffset = remember { mutableStateOf<Offset?>(null) }
    val clickState = remember { mutableStateOf(false) }
    val selectionStart = remember { mutableStateOf<Float?>(null) }
    val selectionEnd = remember { mutableStateOf<Float?>(null) }
    val selectionDirection = remember { mutableStateOf<String?>(null) }
    val dragState = remember { mutableStateOf(false) }
    val hoverPosition = remember { mutableStateOf<Offset?>(null) }
    val hoveredHrvPoint = remember {
        derivedStateOf {
            val hoverOffset = hoverPosition.value ?: return@derivedStateOf null
            // No hover result until the view has a measured, non-zero size, because the pixel
            // mapping below divides by its dimensions.
            if (viewSize.value.width <= 0 || viewSize.value.height <= 0) return@derivedStateOf null
            val maxHr = maxHeartRate ?: return@derivedStateOf null
            val minHr = minHeartRate ?: return@derivedStateOf null
            val xMin = ecgChartVisibleDownSampledAbsoluteIndexes.first.toFloat()
            val xMax = ecgChartVisibleDownSampledAbsoluteIndexes.last.toFloat()
            // The span is kept at least 1 so that a window whose first and last index are equal
            // still scales.
            val range = (xMax - xMin).coerceAtLeast(1f)
            // The 60dp subtracted is the axis gutter and the 10dp is the left inset. graphX is
            // clamped to 0..plotW so a pointer over the gutter still maps into the visible range.
            val plotW = (viewSize.value.width.toFloat() - with(density) { 60.dp.toPx() }).coerceAtLeast(1f)
            val graphX = (hoverOffset.x - with(density) { 10.dp.toPx() }).coerceAtLeast(0f).coerceAtMost(plotW)
            // Maps pointer x to a chart index. For example, at density 1 with a width of 1060 px,
            // plotW is 1000. A hover at x=510 gives graphX 500, so chartX is xMin + 0.5*range,
            // which is 1000 for indexes 0..2000.
            val chartX = xMin + (graphX / plotW) * range
            // Only points inside the visible window are candidates, and the nearest by x wins. An
            // empty window gives null.
            val rr12 = hrvAbsoluteData.value
                .filter { it.absoluteRRLocation.toFloat() in xMin..xMax }
                .minByOrNull { kotlin.math.abs(it.absoluteRRLocation - chartX) }
            if (rr12 == null) return@derivedStateOf null
            var rhr = 0f
            // The vertical plot area is the view height minus 40dp, starting 10dp from the top.
            val canvasHeight = viewSize.value.height.toFloat() - with(density) { 40.dp.toPx() }
            val graphYStart = with(density) { 10.dp.toPx() }
            if (canvasHeight > 0) {
                // Screen y grows downward, so hrAxis.maxValue maps to the top. For example, with
                // an axis of 40..200, a canvas height of 320 px and an HR of 120:
                // (200-120)/160*320+10 = 170 px.
                rhr = (((hrAxis.maxValue - rr12.relativeRoundedHr).toFloat() / (hrAxis.maxValue - hrAxis.minValue)) * canvasHeight + graphYStart)
            }
            // These are the pixel rows of the min and max heart-rate lines, mapped the same way as
            // a point.
            val minRhr = ((hrAxis.maxValue - minHr).toFloat() / (hrAxis.maxValue - hrAxis.minValue)) * canvasHeight + graphYStart
            val maxRhr = ((hrAxis.maxValue - maxHr).toFloat() / (hrAxis.maxValue - hrAxis.minValue)) * canvasHeight + graphYStart
            // A point is returned only when the pointer is above the maxHeartRate line or below
            // the minHeartRate line. A pointer between the two lines yields null.
            when {
                hoverOffset.y < maxRhr -> rr12
                hoverOffset.y > minRhr -> rr12
                else -> null
            }
        }
    }
    val pixelsPerBpm = derivedStateOf {
        val canvasHeight = viewSize.value.height.toFloat() - with(density) { 40.dp.toPx() }
        // Before the height is measured, this falls back to 1 pixel per bpm instead of dividing a
        // non-positive height.
        if (canvasHeight > 0) canvasHeight / (hrAxis.maxValue - hrAxis.minValue).toFloat() else 1f
    }

    GraphCard(
        modifier = modifier,
        hazeState = hazeState,
        header = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The lead used for the calculation is shown in brackets after the title.
                Text(
                    text = stringResource(Res.string.heart_rate_variability) + " [" + calculusLeadName.value + "]",
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                // The icon and the loading spinner share one size, so the button keeps its
                // footprint when the status changes.
                val iconSize = 18.dp
                TextButtonWithStatusView(
                    status = exportHrvDataButtonStatus.value,
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = null,
                            modifier = Modifier.size(iconSize)
                        )
                    },
                    loadingIcon = {
                        CircularProgressIndicator(modifier = Modifier.size(iconSize))
                    },
                    onClick = onExportHrvDataRequested
                )
            }
        }
    ) {
                XYGraph(
                    xAxisModel = indexesAxis,
                    yAxisModel = hrAxis,
                    xAxisLabels = { absoluteIndex ->
                        getMsRelativeTimeStringFromAbsolute(
                            waveformsInfos = waveformsInfos,
                            absoluteIndex = absoluteIndex,
                            displayAbsoluteTime = false,
                            showMilliseconds = showMilliseconds.value
                        )
                    },
                    xAxisTitle = stringResource(Res.string.time_text) + " " +
                        "(${stringResource(Res.string.minutes)}:" +
                        "${stringResource(Res.string.seconds)}" +
                        (if (showMilliseconds.value) {
                            ":${stringResource(Res.string.milliseconds)}"
                        }else {""}) + ")",
                    yAxisTitle = stringResource(Res.string.cardiac_frequency_text) + " (bpm)",
                    horizontalMajorGridLineStyle = LineStyle(
                        SolidColor(analysisColors.majorGrid),
                        chartSettings.value!!.gridThickness.value.dp),
                    verticalMajorGridLineStyle = LineStyle(
                        SolidColor(analysisColors.majorGrid),
                        chartSettings.value!!.gridThickness.value.dp),
                horizontalMinorGridLineStyle = LineStyle(
                    SolidColor(analysisColors.minorGrid),
                    chartSettings.value!!.gridThickness.value.dp
                ),
                verticalMinorGridLineStyle = LineStyle(
                    SolidColor(analysisColors.minorGrid),
                    chartSettings.value!!.gridThickness.value.dp
                ),
                yAxisLabels = { "" }) {
                (hrvAbsoluteData.value.filter {
                    // Points outside the visible ECG window are dropped, so the drift lines and
                    // the step line share one x range.
                    it.absoluteRRLocation in ecgChartVisibleDownSampledAbsoluteIndexes
                }.map {
                    Pair(it.absoluteRRLocation, it.relativeRoundedHr)
                }).let {
                        HeartRateDriftLines(
                            modifier = Modifier,
                            minHeartRate = minHeartRate,
                            maxHeartRate = maxHeartRate,
                            averageHeartRate = meanHeartRate,
                            visibleRange = null,
                            xRange = ecgChartVisibleDownSampledAbsoluteIndexes.first..
                                    ecgChartVisibleDownSampledAbsoluteIndexes.last,
                            plotArea = null,
                            yAxisRange = yAxisRange.value.toIntRange(),
                            useDiagonalLines = true,
                            tolerance = 2)
                    StepBasedHeartRate(
                        modifier = Modifier,
                        points = it,
                        xRange = ecgChartVisibleDownSampledAbsoluteIndexes.first..
                                ecgChartVisibleDownSampledAbsoluteIndexes.last,
                        baseColor = analysisColors.car.copy(alpha = 0.9f),
                        stepColor = analysisColors.car.copy(alpha = 0.7f),
                        strokeWidth = 2.dp,
                        showPoints = it.size < 100, // Mostrar puntos si hay pocos datos
                        pointRadius = 3.dp
                    )
                }
                // Hover indicator
                if (hoveredHrvPoint.value != null && editHeartRate) {
                    // The hover marker is only shown while editing, and dragging it does nothing.
                    val hoveredPoint = hoveredHrvPoint.value!!
                    val x = hoveredPoint.absoluteRRLocation.toFloat()
                    val y = hoveredPoint.relativeRoundedHr
                    
                    Point(
                        modifier = Modifier,
                        x = x,
                        y = y.toFloat(),
                        color = analysisColors.car.copy(alpha = 0.6f),
                        radius = 4.dp,
                        draggable = true,
                        onDrag = { _, _, _ -> }
                    )
                }

                // Selected drag circles
                if ((selectedAbsoluteIndexes.value as? IntRange) != null && editHeartRate) {
                    // The cast is repeated because the check above does not smart-cast a State's
                    // value.
                    val selectedRange = selectedAbsoluteIndexes.value as IntRange
                    
                    // Find HRV data points within selected range
                    val relativePoints = hrvAbsoluteData.value.filter {
                        it.absoluteRRLocation in selectedRange
                    }
                    
                    // With no data point inside the selection, no handle is drawn.
                    if (relativePoints.isNotEmpty()) {
                        // Find the middle point using absolute mid of selection range
                        val absoluteMid = (selectedRange.first + selectedRange.last) / 2
                        val middlePoint = relativePoints.minByOrNull {
                            abs(it.absoluteRRLocation - absoluteMid)
                        }?: relativePoints[relativePoints.size / 2]
                        val midX = middlePoint.absoluteRRLocation.toFloat()
                        val midY = middlePoint.relativeRoundedHr
                        // Last visible index minus a tenth of itself; for example, a last index of
                        // 5000 gives 4500. The drag callback compares the handle's x against this
                        // value.
                        val xHandleRange = ecgChartVisibleDownSampledAbsoluteIndexes
                            .last.minus(ecgChartVisibleDownSampledAbsoluteIndexes.last / 10)
                        Point(
                            modifier = Modifier,
                            x = midX,
                            y = midY.toFloat(),
                            color = analysisColors.car,
                            radius = 7.dp,
                            draggable = true,
                            onDrag = { ev, iS, position ->
                                val ob = HeartRateLineConfig.handleMinHeartRateChangeWithInitialPosition(
                                    minHeartRate = minHeartRate ?: 0,
                                    xRange = ecgChartVisibleDownSampledAbsoluteIndexes.first..ecgChartVisibleDownSampledAbsoluteIndexes.last,
                                    eventPosition = position,
                                    targetX = null,
                                    onMinHeartRateChanged = {
                                        if (iS!= density || midX > xHandleRange) {
                                            onMinHeartRateChanged(it)
                                        }
                                    }
                                )
                            }
                        )
                    }

                }
            }
    }
}
