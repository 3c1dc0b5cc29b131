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
import java.util.EnumSet
import kotlin.math.floor
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.prepareWaveformData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.getVerticalEndVisibleIndex
import vet.inpulse.app.shared.utils.getVerticalStartVisibleIndex
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.prepareGrid
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.MiniHolterArrhythmiaRulerView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.app.shared.views.inpKeyboardScroll
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.EcgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.theme.Sizes
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.GestureFlags
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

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
    val backColorMax = if (isDark) Color.Black else Color.White
    val backgroundColor: Color by animateColorAsState(
        targetValue = lerp(
            MaterialTheme.colorScheme.background,
            backColorMax,
            chartConfig.backgroundContrast.value
        )
    )

    val gridMinorValue = remember(isDark, chartConfig) {
        derivedStateOf {
            // In dark theme the contrast is inverted, so a higher contrast setting gives a darker
            // grid line against a dark background.
            if (isDark) {
                1f - chartConfig.gridContrast.minor
            } else {
                chartConfig.gridContrast.minor
            }
        }
    }

    val gridMajorValue = remember(isDark, chartConfig) {
        derivedStateOf {
            if (isDark) {
                1f - chartConfig.gridContrast.major
            } else {
                chartConfig.gridContrast.major
            }
        }
    }
    val gridColor: Color by animateColorAsState(
        targetValue = HSV(h = 0f, s = 0f, v = gridMinorValue.value, alpha = 1f).toColor()
    )
    val gridDivColor: Color by animateColorAsState(
        targetValue = HSV(h = 0f, s = 0f, v = gridMajorValue.value, alpha = 1f).toColor()
    )
    val ecgSignalColor = EcgAnalysisColorsStyle.current.ecgSignal
    val markersColor: Color by animateColorAsState(
        targetValue = MaterialTheme.colorScheme.primary
    )

    // The density is re-read whenever LocalDensity changes. It is used to report the view size and
    // to convert the ruler height to dp.
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Each chart line spans 8 grid squares of 5 mm each. For example, 3 lines give 24 squares, or
    // 120 mm of vertical space.
    val verticalSquaresInGrid = verticalGraphLines * 8
    val verticalMillimeters = verticalSquaresInGrid * 5

    val pixelsPerSample: State<Float> = remember(viewInfo, speed, chartSamplingFrequency) {
        derivedStateOf {
            // Before the view has been measured, the height is 0. Using 1 px per sample avoids
            // calculating with a zero height.
            if (viewInfo.heightPx <= 0)
                1f
            else
                calculatePixelsPerSample(
                    viewInfo.heightPx, verticalMillimeters, speed.speedValue, chartSamplingFrequency
                )
        }
    }

    val laneHeightPx = remember(viewInfo, verticalGraphLines) {
        derivedStateOf {
            viewInfo.heightPx.toFloat() / verticalGraphLines
        }
    }

    val charts = remember(
        viewInfo,
        chartData,
        gain,
        chartConfig,
        speed, chartSamplingFrequency, ecgSignalColor, markersColor
    ) {
        derivedStateOf {
            val densityInternal = viewInfo.density
            // No waveform data is prepared until the view has a positive size. An empty list draws
            // nothing.
            if (viewInfo.heightPx <= 0 || viewInfo.widthPx <= 0) {
                return@derivedStateOf listOf()
            }
            val newCharts = chartData.mapNotNull {
                prepareWaveformData(
                    viewInfo = viewInfo,
                    samplingFrequency = chartSamplingFrequency,
                    verticalMarkedBoxes = verticalGraphLines,
                    verticalSpaceInMillimeters = verticalMillimeters,
                    waveform = it,
                    speed = speed.speedValue,
                    gain = gain.gainMm,
                    lineColor = ecgSignalColor,
                    markersColor = markersColor,
                    markersStroke = chartConfig.ecgMarkers.lineThickness,
                    showMarker = false,
                    markerInfoTextSize = Sizes.Charts.markerInfoText,
                    contrast = chartConfig.wavesContrast.value,
                    density = densityInternal,
                    sampleOffsetPx = 0f,
                    averageValue = null
                )
            }

            return@derivedStateOf newCharts
        }
    }

    val grid = remember(viewInfo, chartConfig, gridColor, gridDivColor) {
        derivedStateOf {
            prepareGrid(
                viewInfo = viewInfo,
                verticalSpaceInMillimeters = verticalMillimeters,
                gridColor = gridColor,
                largeGridLineColor = gridDivColor,
                gridLineContrast = chartConfig.gridContrast.value
            )
        }
    }

    val chartState: State<WaveformViewState> =
        remember(charts.value, backgroundColor, waveformScrollState, grid.value) {
            derivedStateOf {
                WaveformViewState(
                    charts.value,
                    pixelSize = 1f,
                    pixelAlignedOffset = true,
                    backgroundColor = backgroundColor,
                    gestureFlags = EnumSet.of(GestureFlags.Drag),
                    scrollState = waveformScrollState,
                    grid = grid.value
                )
            }
        }

    /** Keep the chart's scroll area in step with the view size */
    LaunchedEffect(viewInfo, charts.value) {
        // The scroll range depends on both the view size and the chart content, so it is
        // recalculated when either one changes.
        resizeScroll2(
            chartState.value,
            viewInfo.widthPx,
            viewInfo.heightPx
        )
    }

    val app = remember {
        WaveformApp()
    }


    val rememberAdapterScroll =
        inpRememberWaveformScrollbarAdapter(waveformScrollState = waveformScrollState)
    val laneSize = remember(chartData) {
        derivedStateOf {
            // The first chart's sample count is taken as the number of samples in one lane.
            chartData.firstOrNull()?.data?.data?.storage?.size ?: 0
        }
    }

    val visibleStartIndex = derivedStateOf {
        getVerticalStartVisibleIndex(
            waveformScrollState,
            verticalGraphLines,
            laneSize.value
        )
    }

    val visibleEndIndex = derivedStateOf {
        // The end index is bounded by the total samples across all charts.
        val dataSize = chartData.sumOf { it.data.data.storage.size }
        getVerticalEndVisibleIndex(
            waveformScrollState,
            verticalGraphLines,
            laneSize.value,
            dataSize
        )
    }

    val viewIndexesSize = remember(visibleStartIndex.value, visibleEndIndex.value) {
        derivedStateOf {
            visibleEndIndex.value - visibleStartIndex.value
        }
    }

    val lastVisibleViewLane = remember(viewIndexesSize.value, laneSize.value) {
        derivedStateOf {
            // A zero lane size (no chart data) would otherwise divide by zero, so it is treated as
            // a single lane.
            if (laneSize.value == 0) 0 else viewIndexesSize.value / laneSize.value
        }
    }

    val lastDataOffset = remember(
        viewIndexesSize.value,
        lastVisibleViewLane.value,
        laneSize.value,
        laneHeightPx.value
    ) {
        derivedStateOf {
            // The samples that spill into the last visible lane are what remains after the full
            // lanes. For example, 3500 visible samples with 1000-sample lanes gives lane 3 and 500
            // samples in it, so maxX is 500 times the pixels per sample.
            val indexInLastLane = viewIndexesSize.value - (lastVisibleViewLane.value * laneSize.value)
            // maxY is the bottom edge of the last lane that holds data. The ruler overlay uses it
            // as its height, so drags stay within the drawn data.
            val maxY = (lastVisibleViewLane.value + 1) * laneHeightPx.value
            val maxX = indexInLastLane * pixelsPerSample.value
            Offset(x = maxX, y = maxY)
        }
    }


    LaunchedEffect(indexToScroll) {
        // A null index means there is no pending scroll request.
        indexToScroll ?: return@LaunchedEffect
        // Index to lane: 4500 with 1000-sample lanes gives lane 4, which scrolls to 4 *
        // laneHeightPx. With no data, laneSize is 0 and the division gives infinity or NaN before
        // the rounding.
        val lane = floor(indexToScroll.toFloat() / laneSize.value).roundToInt()
        val position = lane * laneHeightPx.value
        waveformScrollState.scrollTo(position.toInt())
    }

    var showScreenshotPreview by rememberSaveable {
        mutableStateOf(false)
    }
    var arrhythmiaRulerModeEnabled by remember {
        mutableStateOf(false)
    }
    var arrhythmiaRulerDragState by remember {
        mutableStateOf(DragState.Idle)
    }
    var arrhythmiaRulerStart by remember {
        mutableStateOf(Offset.Zero)
    }
    var arrhythmiaRulerEnd by remember {
        mutableStateOf(Offset.Zero)
    }

    // chartData is a key here, so the visible range is reported again when the data changes, even
    // if the indexes stay the same.
    LaunchedEffect(visibleStartIndex.value, visibleEndIndex.value, chartData) {
        onVisibleIndexesChanged(IntRange(visibleStartIndex.value, visibleEndIndex.value))
    }

    LaunchedEffect(arrhythmiaRulerDragState) {
        when (arrhythmiaRulerDragState) {
            // A cancel resets both ruler points to zero, which clears the measurement. It then
            // returns to Idle, so that a later cancel changes the state again and retriggers this
            // effect.
            DragState.DragCancel -> {
                arrhythmiaRulerDragState = DragState.Idle
                arrhythmiaRulerStart = Offset.Zero
                arrhythmiaRulerEnd = Offset.Zero
            }

            // A finished drag keeps its start and end points, so the measurement stays on screen.
            // Only the state goes back to Idle.
            DragState.DragEnd -> {
                arrhythmiaRulerDragState = DragState.Idle
            }

            else -> {}
        }
    }

    val scope = rememberCoroutineScope()
    val overscroll = rememberOverscrollEffect()

    Column(
        modifier = modifier
            .inpKeyboardScroll(waveformScrollState, scope),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .requiredWidthIn(34.dp, 34.dp),
                text = chartData.firstOrNull()?.leadName ?: "",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            Box(
                modifier = Modifier.fillMaxHeight().weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                EcgAnalysisKrafiksContainer(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(end = InpLocalScrollbarStyle.current.thickness)
                        .inpScrollable(
                            scrollableState = waveformScrollState,
                            orientation = Orientation.Vertical,
                            overscrollEffect = overscroll
                        ),
                    app = app,
                    state = chartState.value,
                    modules = EcgAnalysisModules.MINI_HOLTER,
                    { offset ->
                        // Maps a point in the view to a sample index, or null past the last data
                        val visibleLane = floor(offset.y / laneHeightPx.value).toInt()
                        // A point counts as past the data when it lies in a lane after the last
                        // one that holds samples, or in that last lane but right of where the data
                        // ends. Without this check, a tap on the empty area would map to an index
                        // beyond the data.
                        val isAfterData = visibleLane > lastVisibleViewLane.value ||
                            (visibleLane == lastVisibleViewLane.value && offset.x > lastDataOffset.value.x)
                        if (isAfterData || laneSize.value == 0) {
                            null
                        } else {
                            // Offset.y is relative to the view, so the lanes already scrolled past
                            // are added back. For example, scroll 2500 px with 500 px lanes gives
                            // 5 lanes. A tap in visible lane 1 at x = 100 px, with 2 px per sample
                            // and 1000-sample lanes, maps to (5 + 1) * 1000 + 50 = 6050.
                            val scrolledLanes = floor(waveformScrollState.value / laneHeightPx.value).toInt()
                            (scrolledLanes + visibleLane) * laneSize.value +
                                (offset.x / pixelsPerSample.value).toInt()
                        }
                    },
                    { size: IntSize ->
                        onViewInfoChanged(SizeAndDensity(size.width, size.height, density.density))
                    },
                    onScrollToIndexOnModuleRequest,
                    { _ ->
                        if (arrhythmiaRulerModeEnabled) {
                            // Any interaction with the chart while the ruler is on cancels the
                            // current ruler measurement.
                            arrhythmiaRulerDragState = DragState.DragCancel
                        }
                    },
                ) {
                    CurrentHeartRateTextView(
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        currentChartHeartRate
                    )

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

                    if (showScreenshotPreview && chartData.isNotEmpty()) {
                        val dataSize = chartData.sumOf { it.data.data.storage.size }
                        MiniHolterScreenshotSizePreviewView(
                            Modifier.fillMaxSize(),
                            dataSize,
                            laneHeightPx.value,
                            waveformScrollState,
                            pixelsPerSample.value,
                            speed.speedValue,
                            chartSamplingFrequency,
                            defaultReportChartLines,
                            reportChartLinesOptions
                        ) { relativeIndexes, pageOrientation, chartLines ->
                            val absoluteIndexes = IntRange(
                                relativeIndexes.first + visibleStartIndex.value,
                                relativeIndexes.last + visibleStartIndex.value
                            )
                            onAttachScreenshotToReport(absoluteIndexes, pageOrientation, chartLines)
                            // The preview closes once a screenshot has been attached.
                            showScreenshotPreview = false
                        }
                    }

                    ValueTriggeredRectEffect(
                        Modifier.fillMaxSize(),
                        indexToScroll,
                        { value: Int ->
                            val selectionSize = 180f
                            // The index is made relative to the first visible sample, because the
                            // highlight rect is drawn in view coordinates rather than scrolled
                            // content coordinates.
                            val lane = floor(
                                (value - visibleStartIndex.value).toFloat() / laneSize.value
                            ).roundToInt()
                            val yPosition = lane * laneHeightPx.value
                            val valueInLane = value - visibleStartIndex.value - lane * laneSize.value
                            val xPosition = valueInLane * pixelsPerSample.value
                            // The highlight is a fixed 180 px wide band centred on the sample, one
                            // lane tall.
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

                InpScrollbarView(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight(),
                    adapter = rememberAdapterScroll,
                    isVertical = true,
                )
            }
        }

        MiniHolterInferiorMenu(
            modifier = Modifier.fillMaxWidth(),
            gain = gain,
            speed = speed,
            lead = selectedLead,
            leadItems = leadItems,
            showPreview = showScreenshotPreview,
            rulerMode = arrhythmiaRulerModeEnabled,
            onGain = onEcgGainSelected,
            onSpeed = onEcgSpeedSelected,
            onLead = onEcgLeadSelected,
            onPreview = { enabled ->
                showScreenshotPreview = enabled
                if (enabled) {
                    // Preview mode and ruler mode exclude each other. Turning the preview on turns
                    // the ruler off and clears it.
                    arrhythmiaRulerModeEnabled = false
                    arrhythmiaRulerDragState = DragState.DragCancel
                }
            },
            onRuler = { enabled ->
                arrhythmiaRulerModeEnabled = enabled
                if (enabled) {
                    // Turning the ruler on closes the preview. Turning it off cancels any
                    // measurement in progress.
                    showScreenshotPreview = false
                } else {
                    arrhythmiaRulerDragState = DragState.DragCancel
                }
            },
        )
    }

}
