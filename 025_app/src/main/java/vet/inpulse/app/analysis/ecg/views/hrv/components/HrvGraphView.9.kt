package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.line.AreaBaseline
import io.github.koalaplot.core.line.AreaPlot
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.AreaStyle
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraphScope
import kotlin.math.abs
import kotlin.math.roundToInt
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.views.HoverSurface
import vet.inpulse.app.theme.EcgAnalysisColors
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.shared.utils.toBpm

// Content of the HRV graph's XYGraph: the visible area, per-beat lines,
// heart-rate annotations, hover tooltip and drag handles. Helpers declared
// elsewhere in this file that are used here:
//   yAxisRangeValue(yAxisRange: State<IntRange>): IntRange
//   pixelsPerBpmValue(pixelsPerBpm: State<Float>): Float
//   putAnnotation(xyGraph: XYGraphScope<Int, Int>, chartConfig: ChartSettingsData, heartRate: Int, color: Color)
//   DraggableHorizontalLine(xyGraph: XYGraphScope<Int, Int>, heartRate: Int, color: Color, editHeartRate: Boolean, range: IntRange, yRange: IntRange, pixelsPerBpm: Float, thickness: Dp, onChanged: (Int) -> Unit)
//   storeViewSize(density: Density, viewSize: MutableState<IntSize>, size: IntSize)
//   linePointContent(firstRAbsoluteIndex: Int, analysisColors: EcgAnalysisColors, chartConfig: ChartSettingsData, waveformsInfos: AnalysisWaveformsInfos, onRIndexClicked: (Int) -> Unit, scope: HoverableElementAreaScope, point: Point<Int, Int>)
//   drawSelectionOverlay(selectionEnd: MutableState<Offset?>, selectionStart: MutableState<Offset?>, drawScope: DrawScope)
//   tooltipContent(tooltipPoint: HrvPoint)
@Composable
private fun HrvXYGraphContent(
    waveformsInfos: AnalysisWaveformsInfos,
    ecgChartVisibleDownSampledAbsoluteIndexes: IntRange,
    yAxisRange: State<IntRange>,
    meanHeartRate: Int?,
    minHeartRate: Int?,
    maxHeartRate: Int?,
    density: Density,
    viewSize: MutableState<IntSize>,
    hrvAbsoluteData: State<List<List<HrvPoint>>>,
    chartConfig: ChartSettingsData,
    analysisColors: EcgAnalysisColors,
    onRIndexClicked: (Int) -> Unit,
    clickedOffset: MutableState<Offset?>,
    clickState: MutableState<Boolean>,
    selectionStart: MutableState<Offset?>,
    selectionEnd: MutableState<Offset?>,
    selectionDirection: MutableState<DragDirection?>,
    dragState: MutableState<DragState>,
    hoverPosition: MutableState<Offset?>,
    hoveredHrvPoint: State<HrvPoint?>,
    pixelsPerBpm: State<Float>,
    editHeartRate: Boolean,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    selectedAbsoluteIndexes: State<IntRange>,
    xyGraph: XYGraphScope<Int, Int>
) {
    // The plotted points use rIndex in original absolute indexes. The down-sampled visible range
    // is converted so the shaded area lines up with them on the x axis.
    val ecgChartVisibleAbsoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
        ecgChartVisibleDownSampledAbsoluteIndexes,
        waveformsInfos
    )
    // The area covers the ECG chart's visible window horizontally and the full y range vertically.
    // It marks which part of the HRV is shown in the ECG chart.
    val areaPoints = listOf(
        Point(ecgChartVisibleAbsoluteIndexes.first, yAxisRangeValue(yAxisRange).last),
        Point(ecgChartVisibleAbsoluteIndexes.last, yAxisRangeValue(yAxisRange).last)
    )
    // Drawn before the lines and annotations so they paint over the shaded area.
    xyGraph.AreaPlot(
        areaPoints,
        AreaBaseline.ConstantLine(yAxisRangeValue(yAxisRange).first),
        AreaStyle(
            brush = SolidColor(MaterialTheme.colorScheme.primary),
            alpha = chartConfig.areaMarkerColorOpacity.value
        )
    )
    // A heart-rate annotation is drawn only when its value is non-null. The same rule applies to
    // mean and min.
    maxHeartRate?.let {
        putAnnotation(xyGraph, chartConfig, it, HrvGraphLegend.MAX.color)
    }
    meanHeartRate?.let {
        putAnnotation(xyGraph, chartConfig, it, HrvGraphLegend.MEAN.color)
    }
    minHeartRate?.let {
        putAnnotation(xyGraph, chartConfig, it, HrvGraphLegend.MIN.color)
    }
    // Linhas de VFC de cada forma de onda; o tamanho da área é guardado em viewSize
    Box(
        modifier = Modifier.fillMaxSize()
            .onSizeChanged { size -> storeViewSize(density, viewSize, size) }
    ) {
        if (hrvAbsoluteData.value.isNotEmpty()) {
            // Each inner list becomes its own line, so points from different lists are never
            // joined. Empty lists are skipped.
            hrvAbsoluteData.value.forEachIndexed { _, hrv ->
                if (hrv.isNotEmpty()) {
                    // Every symbol on a line receives the rIndex of that line's first point.
                    val firstRAbsoluteIndex = hrv.first().rIndex

                    // The y axis is Int, so the interval is converted with toBpm and rounded to a
                    // whole bpm.
                    val linePoints = hrv.map { (rIndex, lastRinMs) ->
                        Point(rIndex, lastRinMs.toBpm().roundToInt())
                    }
                    xyGraph.LinePlot(
                        linePoints,
                        lineStyle = LineStyle(
                            SolidColor(
                                analysisColors.hrvLine.copy(
                                    alpha = chartConfig.lineMarkerColorOpacity.value
                                )
                            ),
                            strokeWidth = chartConfig.chartThickness.value.dp
                        ),
                        symbol = { point ->
                            linePointContent(
                                analysisColors = analysisColors,
                                chartConfig = chartConfig,
                                firstRAbsoluteIndex = firstRAbsoluteIndex,
                                waveformsInfos = waveformsInfos,
                                onRIndexClicked = onRIndexClicked,
                                scope = this,
                                point = point
                            )
                        }
                    )
                }
            }
        }
    }
    // Overlay de seleção
    Canvas(
        modifier = Modifier.fillMaxSize()
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                // This handler runs alongside the drag handler, so every press both records a
                // click and starts a selection. clickState is only set to true here, never back to
                // false.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        when (event.type) {
                            PointerEventType.Press -> {
                                clickedOffset.value = event.changes.first().position
                                clickState.value = true
                            }
                        }
                    }
                }
            }
            .pointerInput(Unit) {
                // Each new press resets start and end to the press point and clears the direction.
                // A press with no movement therefore leaves a zero-size selection and still ends
                // as Completed.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    selectionStart.value = down.position
                    selectionEnd.value = down.position
                    selectionDirection.value = null
                    dragState.value = DragState.Dragging

                    val startId = down.id
                    // Only the first pointer is followed. drag returns when that pointer lifts or
                    // is cancelled, and dragState then becomes Completed whether or not it moved.
                    drag(startId) { change ->
                        // Define a direção do drag pelo primeiro movimento
                        if (selectionDirection.value == null) {
                            // The first movement fixes the direction for the whole drag. A tie
                            // counts as horizontal, so a delta of (3, -3) gives Horizontal.
                            val delta = change.position - down.position
                            selectionDirection.value = if (abs(delta.x) >= abs(delta.y)) {
                                DragDirection.Horizontal
                            } else {
                                DragDirection.Vertical
                            }
                        }
                        selectionEnd.value = change.position
                        // Marks the movement as consumed, so the same change is not treated as
                        // unused input later in the event pass.
                        change.consume()
                    }
                    dragState.value = DragState.Completed
                }
            }
            // Captura a posição do mouse para o tooltip
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        when (event.type) {
                            PointerEventType.Move -> {
                                hoverPosition.value = event.changes.first().position
                            }

                            // Clearing the position on Exit removes the tooltip once the pointer
                            // leaves the graph.
                            PointerEventType.Exit -> {
                                hoverPosition.value = null
                            }
                        }
                    }
                }
            },
        onDraw = {
            val drawScope = this
            drawSelectionOverlay(
                selectionEnd, selectionStart, drawScope
            )
        }
    )

    // Tooltip
    // Usando o hoveredHrvPoint
    val tooltipPoint = hoveredHrvPoint.value
    val tooltipPos = hoverPosition.value
    // The tooltip shows only while dragState is Idle. Both Dragging and Completed hide it, and
    // this function never sets Idle back.
    if (tooltipPoint != null && tooltipPos != null && dragState.value == DragState.Idle) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The pixel position is converted to dp and shifted 12dp right and 32dp up, so the
            // tooltip does not sit under the cursor. At density 2, a pointer at (100, 200) px
            // places it at (62dp, 68dp).
            Box(
                modifier = Modifier.offset(
                    x = with(LocalDensity.current) { tooltipPos.x.toDp() + 12.dp },
                    y = with(LocalDensity.current) { tooltipPos.y.toDp() - 32.dp }
                )
            ) {
                HoverSurface(
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    contentColor = MaterialTheme.colorScheme.surface,
                    content = {
                        tooltipContent(tooltipPoint)
                    }
                )
            }
        }
    }
    // The handles are drawn only once pixelsPerBpm is positive, because each handle is given this
    // scale to relate pixels to bpm.
    if (pixelsPerBpm.value > 0.0F) {
        // Handles are drawn max, mean, min, so a later one lies over an earlier one where they
        // meet. Their x span is the selected range, not the visible range.
        maxHeartRate?.let {
            DraggableHorizontalLine(
                xyGraph,
                it,
                HrvGraphLegend.MAX.color.copy(alpha = chartConfig.lineMarkerColorOpacity.value),
                editHeartRate,
                selectedAbsoluteIndexes.value,
                yAxisRangeValue(yAxisRange),
                pixelsPerBpmValue(pixelsPerBpm),
                chartConfig.lineMarkerThickness.value.dp,
                onMaxHeartRateChanged
            )
        }
        meanHeartRate?.let {
            DraggableHorizontalLine(
                xyGraph,
                it,
                HrvGraphLegend.MEAN.color.copy(alpha = chartConfig.lineMarkerColorOpacity.value),
                editHeartRate,
                selectedAbsoluteIndexes.value,
                yAxisRangeValue(yAxisRange),
                pixelsPerBpmValue(pixelsPerBpm),
                chartConfig.lineMarkerThickness.value.dp,
                onMeanHeartRateChanged
            )
        }
        minHeartRate?.let {
            DraggableHorizontalLine(
                xyGraph,
                it,
                HrvGraphLegend.MIN.color.copy(alpha = chartConfig.lineMarkerColorOpacity.value),
                editHeartRate,
                selectedAbsoluteIndexes.value,
                yAxisRangeValue(yAxisRange),
                pixelsPerBpmValue(pixelsPerBpm),
                chartConfig.lineMarkerThickness.value.dp,
                onMinHeartRateChanged
            )
        }
    }
}
