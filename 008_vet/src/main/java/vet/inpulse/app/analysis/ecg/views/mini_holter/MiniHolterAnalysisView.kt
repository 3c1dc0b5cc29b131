/*
 * Shows a single ECG lead as a stack of horizontal lanes that scroll vertically, with a side
 * scrollbar, a bottom control menu and two optional overlays: an arrhythmia ruler and a screenshot
 * range preview. MiniHolterAnalysisView turns its inputs into derived Compose states (colours,
 * pixels per sample, lane height, charts, grid). These feed one WaveformViewState drawn by the
 * Krafiks container, and the view derives the visible sample range from the shared
 * WaveformScrollState to report it and to map taps back to sample indexes. MiniHolterInferiorMenu
 * sends mode toggles up, and the view keeps the ruler and the screenshot preview from being on
 * together. Inside the preview, onDragStart, onDrag and onDragEnd share a drag offset, a focused
 * lane count and an Animatable y offset that drawMiniHolterLanes paints from, and the attach
 * button turns that position into a sample range relative to the first visible index.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import kotlin.math.floor
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.getVerticalEndVisibleIndex
import vet.inpulse.app.shared.utils.getVerticalStartVisibleIndex
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.MiniHolterArrhythmiaRulerView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.app.shared.views.inpKeyboardScroll
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.draggable2D
import androidx.compose.foundation.gestures.rememberDraggable2DState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.IntOffset
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.attach_to_report
import zalnenex.app.generated.resources.chart_lines
import zalnenex.app.generated.resources.horizontal_text
import zalnenex.app.generated.resources.vertical_text
import kotlin.math.ceil
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.DefaultIconButton
import vet.inpulse.app.shared.views.InpTooltipView
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import zalnenex.app.generated.resources.arrhythmia
import zalnenex.app.generated.resources.arrhythmia_ruler_mode
import zalnenex.app.generated.resources.screenshot
import zalnenex.app.generated.resources.screenshot_mode
import org.jetbrains.compose.resources.vectorResource
import vet.inpulse.app.analysis.ecg.views.AnalysisBarButton
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgLeadSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineSingleLeadEcgChart
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.toFloat4
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import vet.inpulse.app.shared.views.drawBorderLine
import vet.inpulse.app.shared.views.drawFocusedArea
import vet.inpulse.app.shared.views.drawUnfocusedArea
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Holds no chart data of its own: data, settings and scroll state come from the caller, and every
 * change goes back through a callback. The only local state is the overlay mode, the ruler drag
 * state and its end points. The derived values form a chain. laneSize and the scroll state give
 * the visible start and end indexes, which give the visible sample count, the last visible lane
 * and lastDataOffset. The tap mapping, the ruler height and the screenshot range all build on that
 * chain, so changing one step changes them together.
 */
@Composable
fun MiniHolterAnalysisView(
    modifier: Modifier = Modifier,
    viewInfo: SizeAndDensity,
    speed: EcgSpeed,
    gain: EcgGain,
    selectedLead: EcgLead,
    chartSamplingFrequency: Float,
    currentChartHeartRate: Int?,
    leadItems: Set<EcgLead>,
    chartConfig: ChartSettingsData,
    verticalGraphLines: Int,
    defaultReportChartLines: Int,
    reportChartLinesOptions: List<Int>,
    chartData: List<OfflineEcgChartData>,
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onEcgLeadSelected: (EcgLead) -> Unit,
    onVisibleIndexesChanged: (IntRange) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, EcgAnalysisModules) -> Unit,
    onAttachScreenshotToReport: (IntRange, PageOrientation, Int) -> Unit,
    onViewInfoChanged: (SizeAndDensity) -> Unit,
    onScrollToIndexPerformed: () -> Unit
) {
    val isDark = LocalIsDarkTheme.current
    // Targets pure black in dark theme and pure white in light theme.
    val backColorMax = if (isDark) Color.Black else Color.White
    // backgroundContrast is the lerp fraction from the theme background towards that extreme: 0
    // keeps the theme background, 1 gives the extreme and 0.5 the midpoint. Changes animate rather
    // than jump.
    val backgroundColor: Color by animateColorAsState(
        targetValue = lerp(
            MaterialTheme.colorScheme.background,
            backColorMax,
            chartConfig.backgroundContrast.value
        )
    )

    // In dark theme the setting is inverted so the same contrast sits the same distance from the
    // dark background: minor 0.2 gives brightness 0.8 on dark and 0.2 on light. derivedStateOf
    // here reads no State, so the value only changes when the remember keys do.
    val gridMinorValue = remember(isDark, chartConfig) {
        derivedStateOf {
            if (isDark) {
                1f - chartConfig.gridContrast.minor
            } else {
                chartConfig.gridContrast.minor
            }
        }
    }

    // Same inversion as the minor lines, applied to the major contrast.
    val gridMajorValue = remember(isDark, chartConfig) {
        derivedStateOf {
            if (isDark) {
                1f - chartConfig.gridContrast.major
            } else {
                chartConfig.gridContrast.major
            }
        }
    }
    // Zero hue and saturation make a grey whose brightness is the value above, fully opaque.
    val gridColor: Color by animateColorAsState(
        targetValue = HSV(h = 0f, s = 0f, v = gridMinorValue.value, alpha = 1f).toColor()
    )
    val gridDivColor: Color by animateColorAsState(
        targetValue = HSV(h = 0f, s = 0f, v = gridMajorValue.value, alpha = 1f).toColor()
    )
    // Read straight from the style, not animated; it is one of the keys that rebuilds the charts.
    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
    // The animated colour is a key of charts, so the charts are rebuilt on each step of a theme
    // colour animation.
    val markersColor: Color by animateColorAsState(
        targetValue = MaterialTheme.colorScheme.primary
    )

    // Passed with the measured size to onChartSizeChanged, and used to turn lastDataOffset.y from
    // pixels into dp for the ruler height.
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Traced for 4 graph lines: 4 * 8 = 32 squares and 32 * 5 = 160 millimetres, the height figure
    // given to pixelsPerSample, the charts and the grid.
    val verticalSquaresInGrid = verticalGraphLines * 8
    val verticalMillimeters = verticalSquaresInGrid * 5

    // Before the view is measured, heightPx is 0 and the value falls back to 1, so later divisions
    // by pixelsPerSample have a non-zero divisor. It is rebuilt only when a remember key changes.
    val pixelsPerSample: State<Float> = remember(viewInfo, speed, chartSamplingFrequency, verticalMillimeters) {
        derivedStateOf {
            if (viewInfo.heightPx <= 0)
                1f
            else
                calculatePixelsPerSample(
                    viewInfo.heightPx, verticalMillimeters, speed.speedValue, chartSamplingFrequency
                )
        }
    }

    // Each graph line is one lane: a 1000 px high view with 4 lines gives 250 px lanes.
    val laneHeightPx = remember(viewInfo, verticalGraphLines) {
        derivedStateOf {
            viewInfo.heightPx.toFloat() / verticalGraphLines
        }
    }

    // Rebuilt whenever any input changes; createLeadChart returns an empty list until the view has
    // a size and there is data.
    val charts = remember(
        viewInfo,
        chartData,
        gain,
        chartConfig,
        speed, chartSamplingFrequency, ecgSignalColor, markersColor, verticalGraphLines
    ) {
        derivedStateOf {
            createLeadChart(
                viewInfo = viewInfo,
                chartData = chartData,
                gain = gain,
                chartConfig = chartConfig,
                verticalGraphLines = verticalGraphLines,
                verticalMillimeters = verticalMillimeters,
                speed = speed,
                chartSamplingFrequency = chartSamplingFrequency,
                ecgSignalColor = ecgSignalColor,
                markersColor = markersColor,
            )
        }
    }

    // The grid is rebuilt when the size, the settings or either animated grid colour changes.
    val grid = remember(viewInfo, chartConfig, gridColor, gridDivColor, verticalMillimeters) {
        derivedStateOf {
            createGrid(
                viewInfo = viewInfo,
                verticalMillimeters = verticalMillimeters,
                chartConfig = chartConfig,
                gridColor = gridColor,
                gridDivColor = gridDivColor,
            )
        }
    }

    // Keyed on the built charts, the grid and the animated background colour, so during a colour
    // animation a fresh WaveformViewState is built for every frame; the same waveformScrollState
    // instance is handed to each one.
    val chartState: State<WaveformViewState> =
        remember(charts.value, backgroundColor, waveformScrollState, grid.value) {
            derivedStateOf {
                createChartViewState(
                    waveformScrollState = waveformScrollState,
                    charts = charts.value,
                    backgroundColor = backgroundColor,
                    grid = grid.value,
                )
            }
        }

    /** Keep the chart's scroll area in step with the view size */
    LaunchedEffect(viewInfo, charts.value) {
        // Runs after composition whenever viewInfo or the chart list changes, on the chartState
        // current at that time.
        chartState.value.resizeScroll2(
            viewInfo.widthPx,
            viewInfo.heightPx
        )
    }

    // Created once and kept across recompositions, so the container keeps drawing with the same
    // app instance.
    val app = remember {
        WaveformApp()
    }


    // Built over the same scroll state as the chart, so the scrollbar and the chart show one
    // position.
    val rememberAdapterScroll =
        inpRememberWaveformScrollbarAdapter(scrollState = waveformScrollState)
    // Samples per lane, taken from the first chart data entry. It is 0 with no data, which
    // lastVisibleViewLane, the tap mapping and the scroll-to-index effect check before dividing.
    val laneSize = remember(chartData) {
        derivedStateOf {
            chartData.firstOrNull()?.data?.data?.storage?.size ?: 0
        }
    }

    val visibleStartIndex = derivedStateOf {
        waveformScrollState.getVerticalStartVisibleIndex(
            verticalGraphLines,
            laneSize.value
        )
    }

    // The end index also receives the total sample count, summed over every chart data entry.
    val visibleEndIndex = derivedStateOf {
        val dataSize = chartData.sumOf { it.data.data.storage.size }
        waveformScrollState.getVerticalEndVisibleIndex(
            verticalGraphLines,
            laneSize.value,
            dataSize
        )
    }

    // Visible sample count: start 4000 and end 7500 give 3500.
    val viewIndexesSize = remember(visibleStartIndex.value, visibleEndIndex.value) {
        derivedStateOf {
            visibleEndIndex.value - visibleStartIndex.value
        }
    }

    // Integer division gives the lane, counted from the top of the view, that holds the last
    // visible sample: 3500 visible samples with 1000 per lane give lane 3, the fourth.
    val lastVisibleViewLane = remember(viewIndexesSize.value, laneSize.value) {
        derivedStateOf {
            if (laneSize.value == 0) 0 else viewIndexesSize.value / laneSize.value
        }
    }

    // Marks where the visible data ends in view pixels: x is the end of the data in the last lane
    // and y the bottom of that lane. The tap mapping treats points past it as outside the data,
    // and the ruler overlay stops at its y. pixelsPerSample is read as State inside
    // derivedStateOf, so its changes are tracked without being a remember key.
    val lastDataOffset = remember(
        viewIndexesSize.value,
        lastVisibleViewLane.value,
        laneSize.value,
        laneHeightPx.value
    ) {
        derivedStateOf {
            // With 3500 visible samples in 1000-sample lanes, lane 3 holds 3500 - 3000 = 500 of
            // them.
            val indexInLastLane = viewIndexesSize.value - (lastVisibleViewLane.value * laneSize.value)
            // Bottom of lane 3 with 250 px lanes: (3 + 1) * 250 = 1000 px.
            val maxY = (lastVisibleViewLane.value + 1) * laneHeightPx.value
            // 500 samples at 2 px each end at x = 1000 px.
            val maxX = indexInLastLane * pixelsPerSample.value
            Offset(x = maxX, y = maxY)
        }
    }


    // Runs each time the requested index changes; a null request does nothing.
    LaunchedEffect(indexToScroll) {
        indexToScroll ?: return@LaunchedEffect
        // Index to lane: 4500 with 1000-sample lanes gives lane 4, which scrolls to 4 *
        // laneHeightPx. With no data, laneSize is 0 and there is no lane to scroll to.
        if (laneSize.value == 0) return@LaunchedEffect
        val lane = floor(indexToScroll.toFloat() / laneSize.value).roundToInt()
        val position = lane * laneHeightPx.value
        // Scrolls by whole pixels; the fractional part of the lane position is dropped.
        waveformScrollState.scrollTo(position.toInt())
    }

    // The preview flag survives configuration changes through rememberSaveable; the ruler flags
    // and points below use remember and start over.
    var showScreenshotPreview by rememberSaveable {
        mutableStateOf(false)
    }
    var arrhythmiaRulerModeEnabled by remember {
        mutableStateOf(false)
    }
    // Only DragCancel and DragEnd are acted on, in the effect below; the gesture handlers and the
    // mode toggles set it.
    var arrhythmiaRulerDragState by remember {
        mutableStateOf(DragState.Idle)
    }
    // Ruler end points in the ruler overlay's coordinates. A drag start puts both on the press
    // point, each drag step moves only the end, and a cancel puts both back to Offset.Zero.
    var arrhythmiaRulerStart by remember {
        mutableStateOf(Offset.Zero)
    }
    var arrhythmiaRulerEnd by remember {
        mutableStateOf(Offset.Zero)
    }

    // Reports the inclusive visible range whenever either end moves, and again when the data list
    // is replaced even if the indexes stay the same.
    LaunchedEffect(visibleStartIndex.value, visibleEndIndex.value, chartData) {
        onVisibleIndexesChanged(IntRange(visibleStartIndex.value, visibleEndIndex.value))
    }

    // Turns the terminal drag states back into Idle. A cancel also clears both points; a normal
    // end keeps them, leaving the last measured points in place. Writing Idle changes the key, so
    // the effect relaunches once and falls into the empty branch.
    LaunchedEffect(arrhythmiaRulerDragState) {
        when (arrhythmiaRulerDragState) {
            DragState.DragCancel -> {
                arrhythmiaRulerDragState = DragState.Idle
                arrhythmiaRulerStart = Offset.Zero
                arrhythmiaRulerEnd = Offset.Zero
            }

            DragState.DragEnd -> {
                arrhythmiaRulerDragState = DragState.Idle
            }

            else -> {}
        }
    }

    // Used by the keyboard scroll modifier.
    val scope = rememberCoroutineScope()
    // Passed to inpScrollable with the scroll state.
    val overscroll = rememberOverscrollEffect()

    // Keyboard scrolling is attached to the whole column, menu included, and drives the shared
    // scroll state.
    Column(
        modifier = modifier
            .inpKeyboardScroll(waveformScrollState, scope),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The weighted row takes all the height the bottom menu leaves.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 34 dp column with the first entry's lead name; empty while there is no data.
            Text(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .requiredWidthIn(34.dp, 34.dp),
                text = chartData.firstOrNull()?.leadName ?: "",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            // Chart and scrollbar overlap in one box. The chart is padded on the end by the
            // scrollbar thickness, so the scrollbar, aligned to the end, does not cover the trace.
            Box(
                modifier = Modifier.fillMaxHeight().weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The container receives the app, the current view state and the callbacks. The
                // trailing block adds overlays drawn over the chart in this order: heart rate,
                // ruler, screenshot preview, selection rectangle.
                EcgAnalysisKrafiksContainer(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(end = inpLocalScrollbarStyle.current.thickness)
                        .inpScrollable(
                            state = waveformScrollState,
                            orientation = Orientation.Vertical,
                            overscrollEffect = overscroll
                        ),
                    waveformApp = app,
                    chartState = chartState.value,
                    currentModule = EcgAnalysisModules.MINI_HOLTER,
                    showFps = chartConfig.showFps,
                    findIndexByOffset = { offset ->
                        // Maps a point in the view to a sample index, or null past the last data
                        val visibleLane = floor(offset.y / laneHeightPx.value).toInt()
                        val isAfterData = visibleLane > lastVisibleViewLane.value ||
                            (visibleLane == lastVisibleViewLane.value && offset.x > lastDataOffset.value.x)
                        if (isAfterData || laneSize.value == 0) {
                            // Returned for taps below the last visible data lane, right of the
                            // last sample in that lane, or while there is no data; these checks
                            // use the view-relative lane, before the scroll is added.
                            null
                        } else {
                            // Offset.y is relative to the view, so the scroll position is added
                            // back before counting lanes. For example, scroll 2500 px with 500 px
                            // lanes and a tap at y = 600 px gives lane 6. At x = 100 px, with 2 px
                            // per sample and 1000-sample lanes, this maps to 6 * 1000 + 50 = 6050.
                            val scrolledLanes = floor((offset.y + waveformScrollState.scrollPosition) / laneHeightPx.value).toInt()
                            scrolledLanes * laneSize.value +
                                (offset.x / pixelsPerSample.value).toInt()
                        }
                    },
                    onKrafiksSizeChanged = { size: IntSize ->
                        onChartSizeChanged(onViewInfoChanged, density, size)
                    },
                    onIndexForModuleSelected = onScrollToIndexOnModuleRequest,
                    onTap = { _ ->
                        if (arrhythmiaRulerModeEnabled) {
                            // The ruler is cleared through the drag state effect, which zeroes
                            // both points and returns to Idle.
                            arrhythmiaRulerDragState = DragState.DragCancel
                        }
                    },
                ) {
                    // Pinned to the bottom-left corner of the chart area.
                    CurrentHeartRateTextView(
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        currentChartHeartRate
                    )

                    // The ruler overlay exists only in ruler mode. Its height is capped at
                    // lastDataOffset.y, converted from px to dp, so drags can only start over
                    // lanes that hold visible data.
                    if (arrhythmiaRulerModeEnabled) {
                        MiniHolterArrhythmiaRulerView(
                            arrhythmiaRulerStart,
                            arrhythmiaRulerEnd,
                            laneHeightPx.value,
                            pixelsPerSample.value,
                            chartSamplingFrequency,
                            waveformScrollState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(with(density) { lastDataOffset.value.y.toDp() })
                                .pointerHoverIcon(PointerIcon.Crosshair)
                                .pointerInput(Unit) {
                                    // pointerInput(Unit) never restarts the detector; the handlers
                                    // write through the delegated state, so they always see
                                    // current values. onDragStart puts both points on the press,
                                    // so a drag begins with zero length. onDrag consumes each
                                    // change so other gesture handlers see it as used, and adds
                                    // the delta to the end point only.
                                    detectDragGestures(
                                        onDragStart = { offset ->
                                            arrhythmiaRulerStart = offset
                                            arrhythmiaRulerEnd = offset
                                        },
                                        onDragEnd = {
                                            arrhythmiaRulerDragState = DragState.DragEnd
                                        },
                                        onDragCancel = {
                                            arrhythmiaRulerDragState = DragState.DragCancel
                                        },
                                        onDrag = { change, dragAmount ->
                                            change.consume()
                                            arrhythmiaRulerEnd += dragAmount
                                        }
                                    )
                                }
                        )
                    }

                    // Shown only with data; the total sample count bounds the range the preview
                    // can report.
                    if (showScreenshotPreview && chartData.isNotEmpty()) {
                        val dataSize = chartData.sumOf { it.data.data.storage.size }
                        // The preview works with indexes relative to the first visible sample, and
                        // the callback adds visibleStartIndex back: 200..3199 with the view
                        // starting at 4000 becomes 4200..7199.
                        MiniHolterScreenshotSizePreviewView(
                            Modifier.fillMaxSize(),
                            dataSize,
                            laneHeightPx.value,
                            waveformScrollState,
                            pixelsPerSample.value,
                            speed.speedValue.toFloat(),
                            chartSamplingFrequency,
                            defaultReportChartLines,
                            reportChartLinesOptions
                        ) { relativeIndexes, pageOrientation, chartLines ->
                            val absoluteIndexes = IntRange(
                                relativeIndexes.first + visibleStartIndex.value,
                                relativeIndexes.last + visibleStartIndex.value
                            )
                            onAttachScreenshotToReport(absoluteIndexes, pageOrientation, chartLines)
                            // Attaching closes the preview, which also ends screenshot mode in the
                            // menu.
                            showScreenshotPreview = false
                        }
                    }

                    // Highlights indexToScroll with a 180 px wide rectangle one lane high, centred
                    // on the sample. Traced with index 6050, visible start 4000, 1000-sample lanes
                    // of 250 px and 2 px per sample: the sample lies in lane 2 at y 500, 50
                    // samples into the lane at x 100. The rectangle spans x 10 to 190 and y 500 to
                    // 750.
                    ValueTriggeredRectEffect(
                        Modifier.fillMaxSize(),
                        indexToScroll,
                        { value: Int ->
                            val selectionSize = 180f
                            val lane = floor(
                                (value - visibleStartIndex.value).toFloat() / laneSize.value
                            ).roundToInt()
                            val yPosition = lane * laneHeightPx.value
                            val valueInLane = value - visibleStartIndex.value - lane * laneSize.value
                            val xPosition = valueInLane * pixelsPerSample.value
                            val selectionXPosition = xPosition - selectionSize / 2f
                            Rect(
                                selectionXPosition,
                                yPosition,
                                selectionXPosition + selectionSize,
                                yPosition + laneHeightPx.value
                            )
                        },
                        onScrollToIndexPerformed,
                        ecgSignalColor
                    )
                }

                // Aligned to the end of the box, over the padding left by the chart.
                InpScrollbarView(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                    adapter = rememberAdapterScroll,
                    isVertical = true,
                )
            }
        }

        // The mode callbacks keep the overlays apart. Turning the screenshot on switches the ruler
        // off and cancels its drag, and turning the ruler on closes the preview. Turning the ruler
        // off cancels the drag so the effect clears its points, while turning the screenshot off
        // leaves the ruler as it was.
        MiniHolterInferiorMenu(
            modifier = Modifier.fillMaxWidth(),
            ecgGain = gain,
            ecgSpeed = speed,
            ecgLead = selectedLead,
            leadItems = leadItems,
            screenShotModeEnabled = showScreenshotPreview,
            arrhythmiaRulerModeEnabled = arrhythmiaRulerModeEnabled,
            onEcgGainSelected = onEcgGainSelected,
            onEcgSpeedSelected = onEcgSpeedSelected,
            onEcgLeadSelected = onEcgLeadSelected,
            onCaptureScreenModeRequest = { enabled ->
                showScreenshotPreview = enabled
                if (enabled) {
                    arrhythmiaRulerModeEnabled = false
                    arrhythmiaRulerDragState = DragState.DragCancel
                }
            },
            onArrhythmiaRulerModeRequest = { enabled ->
                arrhythmiaRulerModeEnabled = enabled
                if (enabled) {
                    showScreenshotPreview = false
                } else {
                    arrhythmiaRulerDragState = DragState.DragCancel
                }
            },
        )
    }

}

/**
 * Draws a highlighted block of lanes over the chart, sized to the samples a report screenshot
 * would cover, and lets the user move it. The block is a partial first lane starting at
 * firstFocusedLaneXPosition, drawFullLanes whole lanes and a partial last lane. Vertical drags
 * move it freely and snap to lanes on release, and horizontal drags move the first lane's start.
 * The attach button reports the covered range, page orientation and chart line count.
 */
@Composable
fun MiniHolterScreenshotSizePreviewView(
    modifier: Modifier = Modifier,
    chartDataSize: Int,
    laneHeight: Float,
    waveformScrollState: WaveformScrollState,
    pixelsPerSample: Float,
    speed: Float,
    samplingFrequency: Float,
    defaultReportChartLines: Int,
    reportChartLinesOptions: List<Int>,
    onAttachScreenshotToReport: (IntRange, PageOrientation, Int) -> Unit
) {

    // Size.Zero until the first draw pass writes it; from then on laneIndexesSize follows the
    // canvas width.
    val canvasSize = remember { mutableStateOf(Size.Zero) }
    // Whole lanes between the top of the view and the first focused lane; changed only by
    // onDragEnd.
    val focusedLanePosition = rememberSaveable { mutableStateOf(0) }
    // Pixel y of the first focused lane's top. It is snapped during drags, animated after a drag
    // or scroll, and read by the draw pass and the attach button.
    val animatedOffsetY = remember { Animatable(0f) }
    // Pixel x where the first focused lane begins, kept between 0 and the canvas width by onDrag.
    val firstFocusedLaneXPosition = rememberSaveable { mutableStateOf(0f) }
    val scope = rememberCoroutineScope()
    // Traced for a 1000 px canvas at 0.5 px per sample: 1000 / 0.5 = 2000, / 1000 = 2, * 4 = 8, so
    // the value is 50 * 8 - 1 = 399. toInt truncates, so 2.9 becomes 2.
    val laneIndexesSize = remember(canvasSize.value, pixelsPerSample) {
        derivedStateOf {
            val horizontalTime = (((canvasSize.value.width / pixelsPerSample) / 1000) * 4).toInt()
            50 * horizontalTime - 1
        }
    }
    // Orientation and chart lines survive configuration changes and both feed totalSamples.
    val orientation = rememberSaveable { mutableStateOf(PageOrientation.LANDSCAPE) }
    val chartLines = rememberSaveable { mutableStateOf(defaultReportChartLines) }
    // Traced in landscape with 30000 samples, speed 25, sampling frequency 500 and 3 chart lines.
    // halfCanvasTime = 30000 / 25 / 500 / 2 = 1.2, and the coefficient 14 times 3 gives 42. The
    // total of 43.2 times 500 is 21600 samples. In portrait the coefficient is 30000 / 60 = 500
    // instead.
    val totalSamples = remember(speed, samplingFrequency, orientation.value, chartLines.value) {
        derivedStateOf {

            val halfCanvasTime = (((chartDataSize / speed) / samplingFrequency) / 2)
            val chartLinesConversionCoefficient = if (orientation.value == PageOrientation.PORTRAIT) {
                chartDataSize.toFloat() / 60
            } else {
                16f - 2
            }
            val halfCanvasTimeFullScreen = chartLinesConversionCoefficient * chartLines.value.toFloat()
            val totalTime = halfCanvasTime + halfCanvasTimeFullScreen
            val totalSamples = (totalTime * samplingFrequency).toInt()
            totalSamples
        }
    }
    // With 30000 samples and a 21600-sample block, dragging is allowed. When the block covers all
    // the data, onDrag and onDragEnd return at once and the block stays where it is.
    val canDrag = remember(totalSamples.value, chartDataSize) {
        derivedStateOf {
            chartDataSize > totalSamples.value
        }
    }
    // 21600 samples in 399-sample lanes is 54.1, rounded up to 55 lanes.
    val totalDrawLanes = remember(totalSamples.value, laneIndexesSize.value) {
        derivedStateOf {
            ceil(totalSamples.value.toFloat() / laneIndexesSize.value.toFloat()).toInt()
        }
    }
    val drawFullLanes = remember(totalDrawLanes.value) {
        derivedStateOf {
            // The full lanes drawn between the partial first and last lanes. With 54 lanes that is
            // 54 - 2 = 52.
            totalDrawLanes.value - 2
        }
    }
    // Measured by onPlaced and used to centre the button row.
    val buttonSize = remember { mutableStateOf(IntSize.Zero) }
    // Places the button bar centred horizontally, just above the bottom edge of the canvas
    val buttonOffset = derivedStateOf {
        val x = (canvasSize.value.width / 2).roundToInt() - buttonSize.value.width / 2
        val y = (canvasSize.value.height).roundToInt() - buttonSize.value.height - 8
        IntOffset(x, y)
    }

    // The focused area is painted transparent so the chart shows through, while the rest gets a
    // half-transparent dark grey veil.
    val focusedColor = Color.Transparent
    val unfocusedColor = Color.DarkGray.copy(alpha = 0.5f)
    // Restarts on every scroll change, cancelling any running animation, and moves the block so it
    // stays on lane boundaries. Scrolling to 1030 with 250 px lanes leaves 30 px of the top lane
    // off screen, so with the focus two lanes down the target is -30 + 500 = 470.
    LaunchedEffect(waveformScrollState.scrollPosition) {
        val waveformScrollPosition = waveformScrollState.scrollPosition
        val offsetY = -(waveformScrollPosition % laneHeight) + (focusedLanePosition.value * laneHeight)
        animatedOffsetY.animateTo(offsetY)
    }
    // Vertical drag accumulated since the drag began; onDragStart resets it, and onDrag and
    // onDragEnd clamp it.
    val dragOffset = rememberSaveable { mutableFloatStateOf(0f) }
    // Deltas from draggable2D go to the same onDrag as the pointerInput path below, with the same
    // shared state.
    val draggableState = rememberDraggable2DState { offset ->
        onDrag(
            laneHeight, scope, canDrag, dragOffset, firstFocusedLaneXPosition, canvasSize, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, offset
        )
    }
    // Colours from MaterialTheme are read here because the Canvas draw block is not a composable
    // scope.
    val borderColor = MaterialTheme.colorScheme.primary
    val scrollbarStyle = inpLocalScrollbarStyle.current
    // The end padding leaves the real scrollbar uncovered, and scrollable on the shared scroll
    // state lets scroll gestures over the preview still move the chart.
    Box(
        modifier = Modifier
            .padding(0.dp, 0.dp, scrollbarStyle.thickness, 0.dp)
            .scrollable(
                state = waveformScrollState,
                orientation = Orientation.Vertical
            )
    ) {
        // Two gesture sources, onDragPrimary in pointerInput and draggable2D, both call
        // onDragStart, onDrag and onDragEnd with the same arguments.
        Canvas(
            modifier = modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(Unit) {
                    onDragPrimary(
                        { offset -> onDragStart(dragOffset, offset) },
                        {
                            onDragEnd(
                                laneHeight, scope, canDrag, dragOffset, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, waveformScrollState
                            )
                        },
                        onDrag = { offset ->
                            onDrag(
                                laneHeight, scope, canDrag, dragOffset, firstFocusedLaneXPosition, canvasSize, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, offset
                            )
                        }
                    )
                }
                .draggable2D(
                    state = draggableState,
                    onDragStarted = { offset ->
                        onDragStart(dragOffset, offset)
                    },
                    onDragStopped = {
                        onDragEnd(
                            laneHeight, scope, canDrag, dragOffset, focusedLanePosition, chartLines, drawFullLanes, animatedOffsetY, waveformScrollState
                        )
                    }
                )
        ) {
            // Writing the size here updates laneIndexesSize whenever the canvas is resized.
            canvasSize.value = Size(size.width, size.height)

            drawMiniHolterLanes(
                pixelsPerSample = pixelsPerSample,
                animatedOffsetY = animatedOffsetY,
                laneHeight = laneHeight,
                canvasSize = canvasSize,
                firstFocusedLaneXPosition = firstFocusedLaneXPosition,
                totalSamples = totalSamples,
                drawFullLanes = drawFullLanes,
                laneIndexesSize = laneIndexesSize,
                unfocusedColor = unfocusedColor,
                focusedColor = focusedColor,
                borderColor = borderColor
            )
        }
        // The offset lambda reads buttonOffset during placement, so a new canvas or button size
        // moves the row without recomposing it; onPlaced feeds the button size back.
        Row(
            modifier = Modifier
                .onPlaced { buttonSize.value = it.size }
                .offset { buttonOffset.value },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DefaultButton(
                {
                    // Sample range covered by the highlighted lanes
                    val firstLaneIndex =
                        ((animatedOffsetY.value + waveformScrollState.scrollPosition % laneHeight) / laneHeight).roundToInt()
                    // The whole-lane count is taken from the animated offset, with the scroll
                    // remainder it subtracts added back, so pressing during an animation uses the
                    // current in-between position. For example, an offset of 300 with laneHeight
                    // 100 and no remainder gives lane 3. That starts at 3 * 199 = 597, plus
                    // the x offset converted to samples.
                    val startIndex = firstLaneIndex * laneIndexesSize.value +
                        (firstFocusedLaneXPosition.value / pixelsPerSample).roundToInt()
                    // The end is the start plus the block length, capped at chartDataSize: a start
                    // of 597 with 21600 samples ends at 22197.
                    val endIndex = minOf(startIndex + totalSamples.value, chartDataSize)
                    // The range is relative to the view's first visible sample;
                    // MiniHolterAnalysisView adds that offset before passing it on.
                    onAttachScreenshotToReport(
                        IntRange(startIndex, endIndex),
                        orientation.value,
                        chartLines.value
                    )
                },
                stringResource(Res.string.attach_to_report),
                Icons.Default.PostAdd
            )
            // The page icon rotated by -90 degrees selects portrait, and the highlighted colour
            // marks the current orientation. Switching it changes totalSamples and so the block
            // length.
            InpTooltipView(contentDescription = stringResource(Res.string.vertical_text)) {
                DefaultIconButton(
                    { orientation.value = PageOrientation.PORTRAIT },
                    Icons.AutoMirrored.Filled.Note,
                    24.dp,
                    if (orientation.value == PageOrientation.PORTRAIT) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    iconRotation = -90f
                )
            }
            // Landscape button, shown unrotated.
            InpTooltipView(contentDescription = stringResource(Res.string.horizontal_text)) {
                DefaultIconButton(
                    { orientation.value = PageOrientation.LANDSCAPE },
                    Icons.AutoMirrored.Filled.Note,
                    24.dp,
                    if (orientation.value == PageOrientation.LANDSCAPE) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            // Choosing a chart line count changes totalSamples and the upper drag clamp in onDrag
            // and onDragEnd.
            InpTooltipView(contentDescription = stringResource(Res.string.chart_lines)) {
                GenericListDropdownMenu(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceContainerLow),
                    contentColor = MaterialTheme.colorScheme.primary,
                    value = chartLines.value,
                    items = reportChartLinesOptions,
                    onItemSelected = { chartLines.value = it }
                )
            }
        }
    }
}

/**
 * Bottom bar with two overlay toggles on the left and the gain, speed and lead selectors centred
 * in the rest. It keeps only its compact flag; every selection and toggle is passed up through
 * callbacks.
 */
@Composable
fun MiniHolterInferiorMenu(
    modifier: Modifier = Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    ecgLead: EcgLead,
    leadItems: Set<EcgLead>,
    screenShotModeEnabled: Boolean,
    arrhythmiaRulerModeEnabled: Boolean,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onEcgLeadSelected: (EcgLead) -> Unit,
    onCaptureScreenModeRequest: (Boolean) -> Unit,
    onArrhythmiaRulerModeRequest: (Boolean) -> Unit,
    ) {
    // Kept as a MutableState object so updateCompactMode can write it from the placement callback,
    // while the delegate below reads it.
    val compactModeState = remember { mutableStateOf(false) }
    var compactMode by compactModeState
    // Compact mode shrinks each button to a 40 dp square and hides its title; otherwise buttons
    // are 65 dp high.
    val itemsModifier by remember(compactMode) {
        derivedStateOf { if (compactMode) Modifier.size(40.dp) else Modifier.height(65.dp) }
    }
    // Each placement writes compactMode from updateCompactMode on the placed coordinates, which
    // recomposes the buttons whenever the result changes.
    Card(
        modifier = modifier
            .onPlaced { it.updateCompactMode(compactModeState) },
        shape = RoundedCornerShape(
            topStart = 8.dp,
            topEnd = 8.dp,
            bottomEnd = 0.dp,
            bottomStart = 0.dp
        ),
    ) {
        // At least 65 dp high, so the bar keeps its height when the buttons shrink.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .heightIn(min = 65.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Selected only while the ruler is on and the screenshot is off. The click lambda
                // is remembered per callback and current flag, so each click asks for the opposite
                // of the shown state.
                AnalysisBarButton(
                    modifier = itemsModifier,
                    icon = { Icon(imageVector = vectorResource(Res.drawable.arrhythmia), contentDescription = null) },
                    title = stringResource(Res.string.arrhythmia),
                    contentDescription = stringResource(Res.string.arrhythmia_ruler_mode),
                    isSelected = arrhythmiaRulerModeEnabled && !screenShotModeEnabled,
                    showTitle = !compactMode,
                    onClick = remember(onArrhythmiaRulerModeRequest, arrhythmiaRulerModeEnabled) { { onArrhythmiaRulerModeRequest(!arrhythmiaRulerModeEnabled) } },
                )
                // Mirrors the ruler button with the two flags swapped.
                AnalysisBarButton(
                    modifier = itemsModifier,
                    icon = { Icon(imageVector = vectorResource(Res.drawable.screenshot), contentDescription = null) },
                    title = stringResource(Res.string.screenshot),
                    contentDescription = stringResource(Res.string.screenshot_mode),
                    isSelected = screenShotModeEnabled && !arrhythmiaRulerModeEnabled,
                    showTitle = !compactMode,
                    onClick = remember(onCaptureScreenModeRequest, screenShotModeEnabled) { { onCaptureScreenModeRequest(!screenShotModeEnabled) } },
                )
            }
            // The weighted box takes the width left by the toggles and centres the selectors in
            // it.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    EcgGainSelectorView(
                        selectedGain = ecgGain,
                        onGainSelected = onEcgGainSelected
                    )
                    EcgSpeedSelectorView(
                        selectedSpeed = ecgSpeed,
                        onSpeedSelected = onEcgSpeedSelected
                    )
                    EcgLeadSelectorView(
                        selectedLead = ecgLead,
                        leadItems = leadItems,
                        onLeadSelected = onEcgLeadSelected
                    )
                }
            }
        }
    }
}

// Builds the single lead chart; stays empty until the view has a size and there is data to draw.
private fun createLeadChart(
    viewInfo: SizeAndDensity,
    chartData: List<OfflineEcgChartData>,
    gain: EcgGain,
    chartConfig: ChartSettingsData,
    verticalGraphLines: Int,
    verticalMillimeters: Int,
    speed: EcgSpeed,
    chartSamplingFrequency: Float,
    ecgSignalColor: Color,
    markersColor: Color,
): List<KrafiksChart> {
    // The gain is wrapped in StandardEcgGain, and the thickness and opacity settings are unwrapped
    // with .value before they are passed on.
    return if (
        viewInfo.heightPx > 0 &&
        viewInfo.widthPx > 0 &&
        chartData.isNotEmpty()
    ) createOfflineSingleLeadEcgChart(
        viewInfo,
        chartData,
        verticalGraphLines,
        verticalMillimeters,
        speed,
        chartSamplingFrequency,
        StandardEcgGain(gain),
        markersColor,
        true,
        false,
        chartThickness = chartConfig.chartThickness.value,
        pointThickness = chartConfig.pointMarkerThickness.value,
        lineMarkerThickness = chartConfig.lineMarkerThickness.value,
        pointMarkerOpacity = chartConfig.pointMarkerColorOpacity.value,
        lineMarkerOpacity = chartConfig.lineMarkerColorOpacity.value,
        areaMarkerOpacity = chartConfig.areaMarkerColorOpacity.value,
        ecgSignalColor = ecgSignalColor
    )
    else emptyList()
}

/**
 * Forwards the grid colours and thickness with the view size and the millimetre height.
 */
private fun createGrid(
    viewInfo: SizeAndDensity,
    verticalMillimeters: Int,
    chartConfig: ChartSettingsData,
    gridColor: Color,
    gridDivColor: Color,
): Grid {
    return createGridForAll(
        gridColor,
        gridDivColor,
        viewInfo,
        verticalMillimeters,
        chartConfig.gridThickness.value
    )
}

/**
 * The background colour is converted with toFloat4, and the scroll state is attached as the
 * vertical scroll state of the new view state.
 */
private fun createChartViewState(
    waveformScrollState: WaveformScrollState,
    charts: List<KrafiksChart>,
    backgroundColor: Color,
    grid: Grid,
): WaveformViewState {
    return WaveformViewState(
        charts,
        backgroundColor.toFloat4(),
        verticalScrollState = waveformScrollState,
        grid = grid
    )
}

// Maps a clicked offset to a data index; null when the click lies past the last drawn sample.
private fun clickedIndexOrNull(
    waveformScrollState: WaveformScrollState,
    laneHeightPx: Float,
    lastVisibleViewLane: Int,
    lastDataOffset: Offset,
    laneSize: Int,
    pixelsPerSample: Float,
    clickedOffset: Offset,
): Int? {
    // The lane checks use the tap's view-relative y, before the scroll is added.
    val offsetLane = floor(clickedOffset.y / laneHeightPx).roundToInt()
    if(
        offsetLane == lastVisibleViewLane && clickedOffset.x > lastDataOffset.x
    ) return null
    // Anything below the bottom of the last data lane is outside the data.
    if (clickedOffset.y > lastDataOffset.y) return null
    // The index adds the scroll. Scrolled to 2500 px with 500 px lanes, y 600 gives lane 6; with
    // 1000-sample lanes and 2 px per sample, x 101 is 50.5, rounded to 51, giving index 6051.
    val lane = floor((clickedOffset.y + waveformScrollState.scrollPosition) / laneHeightPx).roundToInt()
    val initialLaneIndex = laneSize * lane
    return (clickedOffset.x / pixelsPerSample).roundToInt() + initialLaneIndex
}

private fun onChartSizeChanged(
    onViewInfoChanged: (SizeAndDensity) -> Unit,
    density: Density,
    size: IntSize,
) {
    // Builds the view info from the measured pixel size and the current density.
    onViewInfoChanged(SizeAndDensity(size.width, size.height, density))
}

// A tap cancels the ruler drag while the ruler mode is on.
private fun cancelRulerDragOnTap(
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
) {
    if (arrhythmiaRulerModeEnabled.value) {
        arrhythmiaRulerDragState.value = DragState.DragCancel
    }
}

// Screenshot preview and ruler mode exclude each other; toggling either cancels the ruler drag.
private fun setScreenshotPreview(
    showScreenshotPreview: MutableState<Boolean>,
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    enabled: Boolean,
) {
    // In this helper the ruler is switched off and its drag cancelled whatever enabled is, unlike
    // the inline menu callback, which does so only when enabling.
    showScreenshotPreview.value = enabled
    arrhythmiaRulerModeEnabled.value = false
    arrhythmiaRulerDragState.value = DragState.DragCancel
}

private fun setArrhythmiaRulerMode(
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    showScreenshotPreview: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    enabled: Boolean,
) {
    // Likewise, the preview is closed and the drag cancelled whether the ruler is turned on or
    // off.
    arrhythmiaRulerModeEnabled.value = enabled
    showScreenshotPreview.value = false
    arrhythmiaRulerDragState.value = DragState.DragCancel
}

/**
 * Starts each drag from zero vertical travel. The press position is ignored, and the horizontal
 * start of the first lane keeps its current value.
 */
fun onDragStart(
    dragOffset: MutableFloatState,
    offset: Offset
) {
    dragOffset.floatValue = 0f
}

/**
 * Moves the preview block while a drag is in progress. Vertical travel accumulates in dragOffset
 * and is clamped so the block top stays at or below the canvas top and within the upper bound. The
 * horizontal delta moves the first lane's start directly.
 */
fun onDrag(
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
    // When the block already covers all the data there is nothing to move.
    if (!canDrag.value) return

    dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
    firstFocusedLaneXPosition.value = (firstFocusedLaneXPosition.value + dragAmount.x)
        .coerceIn(0f, canvasSize.value.width)

    // Traced with 250 px lanes, focus 2, 10 chart lines and 4 full lanes: the travel is kept
    // between -500 and (10 - 4 - 2) * 250 = 1000.
    val newOffset = dragOffset.floatValue.coerceIn(
        minimumValue = -(focusedLanePosition.value * laneHeight),
        maximumValue = (chartLines.value - drawFullLanes.value - focusedLanePosition.value) * laneHeight
    )

    // snapTo is a suspend call, so it runs in the scope; snapping instead of animating keeps the
    // block under the pointer. In the example the target stays between 0 and 1500.
    scope.launch {
        animatedOffsetY.snapTo(newOffset + (focusedLanePosition.value * laneHeight))
    }
}

/**
 * Ends a drag by turning the clamped travel into whole lanes and animating the block onto lane
 * boundaries.
 */
fun onDragEnd(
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

    // Same clamp as onDrag, so the step count never leaves the range the block could reach.
    val diff = dragOffset.floatValue.coerceIn(
        minimumValue = -(focusedLanePosition.value * laneHeight),
        maximumValue = (chartLines.value - drawFullLanes.value - focusedLanePosition.value) * laneHeight
    )
    // Move the focus to another lane only once the drag exceeds 30% of a lane height
    if (abs(diff) > (laneHeight * 0.3f)) {
        // ceil for downward drags and floor for upward ones round away from zero. With 250 px
        // lanes, 80 px passes the 75 px threshold and moves one lane down, -80 moves one lane up,
        // and 60 leaves the focus where it was. Because the clamp bounds are whole lanes, rounding
        // outward stays within them.
        val steps = if (sign(diff) > 0) {
            ceil(diff / laneHeight).toInt()
        } else {
            floor(diff / laneHeight).toInt()
        }
        focusedLanePosition.value += steps
    }

    scope.launch {
        // Same target as the scroll effect: the focused lane count minus the part of the top lane
        // scrolled off screen.
        animatedOffsetY.animateTo(-(waveformScrollState.scrollPosition % laneHeight) + (focusedLanePosition.value * laneHeight))
    }
}

/**
 * Velocity is ignored; the release is handled exactly as in onDragEnd.
 */
private fun onDragEndWithVelocity(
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
) = onDragEnd(
    laneHeight = laneHeight,
    scope = scope,
    canDrag = canDrag,
    dragOffset = dragOffset,
    focusedLanePosition = focusedLanePosition,
    chartLines = chartLines,
    drawFullLanes = drawFullLanes,
    animatedOffsetY = animatedOffsetY,
    waveformScrollState = waveformScrollState
)

// Paints the focused and unfocused lanes of the mini holter screenshot preview and their border lines.
private fun writeCanvasSize(state: MutableState<Size>, value: Size) {
    state.value = value
}

/**
 * These helpers read State inside the draw scope, which still registers the read, so the canvas
 * redraws when any of these values changes.
 */
private fun readLaneIndexesSize(state: State<Int>): Int {
    return state.value
}

private fun readDrawFullLanes(state: State<Int>): Int {
    return state.value
}

private fun readTotalSamples(state: State<Int>): Int {
    return state.value
}

private fun readFirstFocusedLaneX(state: MutableState<Float>): Float {
    return state.value
}

private fun readCanvasSize(state: MutableState<Size>): Size {
    return state.value
}

/**
 * Paints the preview from the shared state. Veils go above and to the left of the first lane and
 * below the block, and the focused first, full and last lanes get border lines along their outer
 * edges. Traced at 2 px per sample on a 1000 px canvas with the first lane starting at x 200: the
 * first lane holds 800 / 2 = 400 samples. With 2000 samples, 2 full lanes and 500 samples per
 * lane, 2000 - 400 - 1000 = 600 remain, a 1200 px last lane that spills 200 px onto one more lane.
 */
private fun DrawScope.drawMiniHolterLanes(
    pixelsPerSample: Float,
    animatedOffsetY: Animatable<Float, AnimationVector1D>,
    laneHeight: Float,
    canvasSize: MutableState<Size>,
    firstFocusedLaneXPosition: MutableState<Float>,
    totalSamples: State<Int>,
    drawFullLanes: State<Int>,
    laneIndexesSize: State<Int>,
    unfocusedColor: Color,
    focusedColor: Color,
    borderColor: Color
) {
    // Also written by the Canvas block; the draw size is taken as the canvas size for the rest of
    // this pass.
    writeCanvasSize(canvasSize, size)

    val lineWidth = readCanvasSize(canvasSize).width
    val firstFocusedLaneWidth = lineWidth - readFirstFocusedLaneX(firstFocusedLaneXPosition)

    var lastFocusedLaneSamples = readTotalSamples(totalSamples) -
            (firstFocusedLaneWidth / pixelsPerSample) -
            (readDrawFullLanes(drawFullLanes) * readLaneIndexesSize(laneIndexesSize))
    var lastFocusedLaneWidth = lastFocusedLaneSamples * pixelsPerSample

    // First focused lane
    val firstFocusedLaneYPosition = animatedOffsetY.value
    // Bottom of the first focused lane, where the full lanes begin.
    val animatedOffsetYLaneHeight = firstFocusedLaneYPosition + laneHeight


    // Clipping to the canvas trims areas whose offsets put them partly above or below the visible
    // space.
    clipRect(
        left = 0f,
        top = 0f,
        right = size.width,
        bottom = size.height,
        clipOp = ClipOp.Intersect,
    ) {
        // Draw Unfocused Area Above First Focused Lane if needed
        if (firstFocusedLaneYPosition > 0) {
            // Only when the block starts below the top of the canvas.
            drawUnfocusedArea(
                unfocusedColor, Offset(0f, 0f),
                Size(lineWidth, firstFocusedLaneYPosition)
            )
        }

        // Draw Unfocused Area Left Of First Focused Lane if needed
        if (readFirstFocusedLaneX(firstFocusedLaneXPosition) > 0f) {
            // Veils the part of the first lane before its start.
            drawUnfocusedArea(
                unfocusedColor, Offset(0f, firstFocusedLaneYPosition),
                Size(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    laneHeight
                )
            )
        }

        // Draw First Focused Lane
        if (firstFocusedLaneWidth > 0f) {
            // The first lane is bordered only on top and on the left; its right edge is the canvas
            // edge.
            drawFocusedArea(
                focusedColor, Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    firstFocusedLaneYPosition
                ),
                Size(firstFocusedLaneWidth, laneHeight)
            )
            // Draw Borders for First Lane
            // Top Border
            drawBorderLine(
                borderColor,
                Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    firstFocusedLaneYPosition
                ),
                Offset(
                    readFirstFocusedLaneX(
                        firstFocusedLaneXPosition
                    ) + firstFocusedLaneWidth,
                    firstFocusedLaneYPosition
                )
            )

            // Left Border
            drawBorderLine(
                borderColor,
                Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    firstFocusedLaneYPosition
                ),
                Offset(
                    readFirstFocusedLaneX(firstFocusedLaneXPosition),
                    animatedOffsetYLaneHeight
                )
            )
        }

        // Draw Full Lanes
        drawFocusedArea(
            focusedColor,
            Offset(
                0f,
                animatedOffsetYLaneHeight
            ),
            Size(lineWidth, laneHeight * readDrawFullLanes(drawFullLanes))
        )

        // Draw Borders for Full Lanes
        // Top Border
        drawBorderLine(
            borderColor,
            Offset(
                0f,
                animatedOffsetYLaneHeight
            ),
            Offset(
                readFirstFocusedLaneX(firstFocusedLaneXPosition),
                animatedOffsetYLaneHeight
            )
        )

        // Last Focused Lane
        var lastFocusedLaneYPosition =
            firstFocusedLaneYPosition + (readDrawFullLanes(drawFullLanes) + 1) * laneHeight
        // The last lane sits below the first lane and the full lanes. With no remaining samples
        // its width is 0 or less, and it is skipped.
        if (lastFocusedLaneWidth > 0f) {
            drawFocusedArea(
                focusedColor,
                Offset(0f, lastFocusedLaneYPosition),
                Size(lastFocusedLaneWidth, laneHeight)
            )

            // A last lane wider than the canvas continues on the next lane with the excess: 1200
            // px on a 1000 px canvas leaves 200 px there.
            if (lastFocusedLaneWidth > lineWidth) {
                lastFocusedLaneYPosition += laneHeight
                lastFocusedLaneWidth -= lineWidth
                drawFocusedArea(
                    focusedColor,
                    Offset(0f, lastFocusedLaneYPosition),
                    Size(lastFocusedLaneWidth, laneHeight)
                )
            }

            // Veils the rest of the final lane after the focused samples end.
            drawUnfocusedArea(
                unfocusedColor,
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                Size(lineWidth - lastFocusedLaneWidth, laneHeight)
            )

            // Draw Borders for Last Focused Lane
            // Bottom Border
            drawBorderLine(
                borderColor,
                Offset(0f, lastFocusedLaneYPosition + laneHeight),
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition + laneHeight)
            )
            // Right Border
            drawBorderLine(
                borderColor,
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition + laneHeight)
            )
            // Top Border
            drawBorderLine(
                borderColor,
                Offset(lastFocusedLaneWidth, lastFocusedLaneYPosition),
                Offset(lineWidth, lastFocusedLaneYPosition)
            )
        }

        // Veils everything from below the final lane row to the bottom of the canvas.
        drawUnfocusedArea(
            unfocusedColor,
            Offset(0f, lastFocusedLaneYPosition + laneHeight),
            Size(
                lineWidth,
                (readCanvasSize(canvasSize).height)
                        - (lastFocusedLaneYPosition + laneHeight)
            )
        )
    }
}

// Helpers for the mini holter view: they read and write compose state, work out the range of
// samples to attach to a report screenshot, and update the button and menu layout.

private fun LayoutCoordinates.updateButtonSize(buttonSize: MutableState<IntSize>) {
    // Copies the placed size into the state, the same write the button row's onPlaced does inline.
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
    // Traced with y 500 and 250 px lanes: 2 lanes of 399 samples give 798. At 2 px per sample, x
    // 101 is 50.5, rounded up to 51, so the range starts at 849. It ends totalSamples - 1 later,
    // capped at the last index, so 21600 samples within 30000 of data give 849..22448.
    val firstFocusedLaneYPosition = this.value

    val lanesOffset = floor(firstFocusedLaneYPosition / laneHeight).roundToInt()
    val indexesOffset = lanesOffset * laneIndexesSize.value
    val initialIndex =
        indexesOffset + ceil(firstFocusedLaneXPosition.value / pixelsPerSample).roundToInt()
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
    // The width is in pixels, so the threshold is 500 px whatever the density: 480 px gives
    // compact mode and 520 px does not.
    val currentWidth = this.size.width
    compactMode.isCompactMode = currentWidth < 500
}
