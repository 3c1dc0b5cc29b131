/*
 * Draws the content layers of a heart-rate chart inside a Koala Plot XY graph. The layers are a
 * shaded band over the ECG window currently in view, marker annotations for maximum, mean and
 * minimum heart rate, one line per HRV segment with RR intervals turned into beats per minute, a
 * touch overlay that records clicks and drags and paints the dragged selection, and draggable
 * horizontal lines for the three rates. All interaction state lives in State and MutableState
 * objects owned by the caller. The pointer handlers write those objects, and this composable reads
 * them back while drawing.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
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

import kotlin.math.roundToInt

import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.theme.EcgAnalysisColors
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.shared.utils.toBpm

/**
 * Holds all inputs as constructor properties so the chart can be drawn by calling the instance
 * with a graph scope. Reading the State values inside invoke ties recomposition to their changes.
 * The MutableState values are shared with the caller: viewSize, the click fields and the selection
 * fields are written here and read elsewhere.
 */
internal class HrvChartContent(
    private val chartConfig: ChartSettingsData,
    private val maxHeartRate: Int?,
    private val meanHeartRate: Int?,
    private val minHeartRate: Int?,
    private val density: Density,
    private val ecgChartVisibleDownSampledAbsoluteIndexes: IntRange,
    private val waveformsInfos: AnalysisWaveformsInfos,
    private val yAxisRange: State<IntRange>,
    private val viewSize: MutableState<SizeAndDensity>,
    private val hrvAbsoluteData: State<List<List<HrvPoint>>>,
    private val analysisColors: EcgAnalysisColors,
    private val onRIndexClicked: (rIndex: Int) -> Unit,
    private val clickedOffset: MutableState<Offset?>,
    private val clickState: MutableState<ClickState>,
    private val selectionStart: MutableState<Float>,
    private val selectionEnd: MutableState<Float?>,
    private val selectionDirection: MutableState<DragDirection?>,
    private val dragState: MutableState<DragState>,
    private val pixelsPerBpm: State<Float>,
    private val editHeartRate: Boolean,
    private val onMaxHeartRateChanged: (Int) -> Unit,
    private val selectedAbsoluteIndexes: State<IntRange?>,
    private val onMeanHeartRateChanged: (Int) -> Unit,
    private val onMinHeartRateChanged: (Int) -> Unit,
) {
    /**
     * Emits the layers in a fixed order: band, annotations, HRV lines, touch overlay, draggable
     * lines. Later layers are drawn on top of earlier ones, so the draggable lines sit above the
     * selection overlay.
     */
    @Composable
    operator fun invoke(xyGraphScope: XYGraphScope<Int, Int>) {
        // The visible window arrives as downsampled indexes and is converted with waveformsInfos.
        // This puts the band on the same x scale as the R absolute indexes used for the HRV points
        // below.
        val ecgChartVisibleAbsoluteIndexes =
            ecgChartVisibleDownSampledAbsoluteIndexes.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
                waveformsInfos,
            )
        // Two points at the top of the y axis with a baseline at the bottom fill a full-height
        // rectangle. For example, a visible range of 1000..5000 with a y range of 30..250 shades
        // the box from (1000, 30) to (5000, 250).
        xyGraphScope.AreaPlot(
            data =
                buildList {
                    // Top-left corner of the band: the first visible index at the maximum of the y
                    // axis.
                    add(
                        Point(
                            ecgChartVisibleAbsoluteIndexes.first,
                            yAxisRange.value.last,
                        ),
                    )
                    // Top-right corner of the band: the last visible index at the same height, so
                    // the band's top edge is flat.
                    add(
                        Point(
                            ecgChartVisibleAbsoluteIndexes.last,
                            yAxisRange.value.last,
                        ),
                    )
                },
            areaStyle =
                AreaStyle(
                    SolidColor(
                        MaterialTheme.colorScheme.primary,
                    ),
                    alpha = chartConfig.areaMarkerColorOpacity.value,
                ),
            areaBaseline = AreaBaseline.ConstantLine(yAxisRange.value.first),
        )

        // Each rate annotation is added only when its value is non-null, using the legend colour
        // for that rate.
        maxHeartRate?.let { bpm ->
            putAnnotation(
                xyGraphScope,
                bpm = bpm,
                color = HrvGraphLegend.MAX.getColor(),
                chartConfig = chartConfig,
            )
        }
        meanHeartRate?.let { bpm ->
            putAnnotation(
                xyGraphScope,
                bpm = bpm,
                color = HrvGraphLegend.MEAN.getColor(),
                chartConfig = chartConfig,
            )
        }
        minHeartRate?.let { bpm ->
            putAnnotation(
                xyGraphScope,
                bpm = bpm,
                color = HrvGraphLegend.MIN.getColor(),
                chartConfig = chartConfig,
            )
        }
        // The Box reports its pixel size, together with the current density, into viewSize
        // whenever the size changes. remember(density) keeps the same callback instance across
        // recompositions until the density changes.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .onSizeChanged(
                        remember(density) {
                            { size: IntSize ->
                                viewSize.value = SizeAndDensity(size.width, size.height, density)
                            }
                        },
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each inner list is plotted as its own LinePlot, so separate segments are never
            // joined by a connecting line. Empty segments are skipped because they have nothing to
            // draw.
            if (hrvAbsoluteData.value.isNotEmpty()) {
                hrvAbsoluteData.value.forEachIndexed { index, hrv ->
                    if (hrv.isNotEmpty()) {

                        // Each point takes the R absolute index as x and the preceding RR
                        // interval, in milliseconds, converted to bpm and rounded to an Int as y.
                        // hrvPointSymbol may return null, and then that point gets no symbol.
                        xyGraphScope.LinePlot(
                            data =
                                hrv.map { (rAbsoluteIndex, lastRRinMs) ->
                                    Point(
                                        rAbsoluteIndex,
                                        lastRRinMs.toBpm().roundToInt(),
                                    )
                                },
                            symbol = { point ->
                                hrvPointSymbol(
                                    rAbsoluteIndex = point.x,
                                    color = analysisColors.hrvLine,
                                    chartConfig = chartConfig,
                                    waveformsInfos = waveformsInfos,
                                    onRIndexClicked = onRIndexClicked,
                                )?.invoke(this, point)
                            },
                            lineStyle =
                                LineStyle(
                                    brush =
                                        SolidColor(
                                            analysisColors.hrvLine.copy(alpha = chartConfig.lineMarkerColorOpacity.value),
                                        ),
                                    strokeWidth = chartConfig.chartThickness.value.dp,
                                ),
                        )
                    }
                }
            }
        }
        // Transparent full-size overlay that shows a hand cursor and carries the click and drag
        // handlers. Both pointerInput blocks are keyed on Unit, so their coroutines keep running
        // across recompositions instead of restarting.
        Canvas(
            modifier =
                Modifier
                    .fillMaxSize()
                    .pointerHoverIcon(PointerIcon.Hand)
                    .pointerInput(Unit) { hrvClickHandler(clickedOffset, clickState) }
                    .pointerInput(Unit) {
                        // The drag handler updates selectionStart, selectionEnd,
                        // selectionDirection and dragState. The draw block below reads the first
                        // two of these.
                        hrvDragHandler(
                            selectionStart,
                            selectionEnd,
                            selectionDirection,
                            dragState,
                        )
                    },
        ) {
            // Nothing is highlighted until a drag has produced an end position.
            if (selectionEnd.value == null) return@Canvas
            // Selection width in pixels is end minus start. For example, a start of 100 and an end
            // of 300 gives a band 200 px wide beginning at x = 100.
            val width = (selectionEnd.value ?: 0f) - selectionStart.value
            // clipRect with no arguments clips to the canvas bounds, so the highlight cannot paint
            // outside the chart area.
            clipRect {
                // Highlight the selected part of the plot
                drawRect(
                    color = Color.Blue.copy(alpha = 0.3f), // Light blue color
                    topLeft = Offset(selectionStart.value, 0f),
                    size = Size(width, size.height),
                )
            }
        }
        // The draggable rate lines are composed only when the pixels-per-bpm scale is positive.
        // Each line receives this scale to relate vertical pixel movement to bpm.
        if (pixelsPerBpm.value > 0) {
            // Maximum-rate line in the legend colour at line-marker opacity. Moves are reported
            // through onMaxHeartRateChanged. editHeartRate and the current selection are passed
            // through unchanged.
            maxHeartRate?.let { bpm ->
                DraggableHorizontalLine(
                    xyGraphScope = xyGraphScope,
                    bpm = bpm,
                    strokeColor = HrvGraphLegend.MAX.getColor().copy(alpha = chartConfig.lineMarkerColorOpacity.value),
                    editHeartRate = editHeartRate,
                    selectedIndexes = selectedAbsoluteIndexes.value,
                    yAxisRange = yAxisRange.value,
                    pixelsPerBpm = pixelsPerBpm.value,
                    strokeWidth = chartConfig.lineMarkerThickness.value.dp,
                    onVerticalPixelMoved = onMaxHeartRateChanged,
                )
            }
            // Mean-rate line, configured the same way as the maximum line, reporting moves through
            // onMeanHeartRateChanged.
            meanHeartRate?.let { bpm ->
                DraggableHorizontalLine(
                    xyGraphScope = xyGraphScope,
                    bpm = bpm,
                    strokeColor = HrvGraphLegend.MEAN.getColor().copy(alpha = chartConfig.lineMarkerColorOpacity.value),
                    editHeartRate = editHeartRate,
                    selectedIndexes = selectedAbsoluteIndexes.value,
                    yAxisRange = yAxisRange.value,
                    pixelsPerBpm = pixelsPerBpm.value,
                    strokeWidth = chartConfig.lineMarkerThickness.value.dp,
                    onVerticalPixelMoved = onMeanHeartRateChanged,
                )
            }
            // Minimum-rate line, configured the same way, reporting moves through
            // onMinHeartRateChanged.
            minHeartRate?.let { bpm ->
                DraggableHorizontalLine(
                    xyGraphScope = xyGraphScope,
                    bpm = bpm,
                    strokeColor = HrvGraphLegend.MIN.getColor().copy(alpha = chartConfig.lineMarkerColorOpacity.value),
                    editHeartRate = editHeartRate,
                    selectedIndexes = selectedAbsoluteIndexes.value,
                    yAxisRange = yAxisRange.value,
                    pixelsPerBpm = pixelsPerBpm.value,
                    strokeWidth = chartConfig.lineMarkerThickness.value.dp,
                    onVerticalPixelMoved = onMinHeartRateChanged,
                )
            }
        }
    }
}
