/*
 * Draws a mini-Holter ECG view: a vertically scrolling stack of waveform lanes with a lead label,
 * a scrollbar and a bottom menu for gain, speed, lead, ruler and screenshot. Colors, the pixel
 * scale, the charts, the grid and the chart state are each built in a remembered derived state
 * keyed on the inputs it reads, so a change rebuilds only what depends on it. Scroll position
 * lives in the caller's WaveformScrollState. Effects turn a requested sample index into a lane
 * scroll offset and report the visible sample range back through callbacks. Ruler and screenshot
 * modes are local state that the menu toggles and that is passed into ChartContent along with the
 * lane geometry.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import kotlin.math.floor
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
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
import vet.inpulse.app.shared.views.inpKeyboardScroll
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.EcgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

/**
 * Data, settings and scroll state all come from the caller, and changes go back through the
 * callbacks. The only state held here is the WaveformApp instance, the screenshot-preview flag and
 * the arrhythmia ruler state.
 */
@Composable
fun MiniHolterAnalysisView(
    // Общие
    modifier: Modifier = Modifier,
    viewInfo: SizeAndDensity,
    speed: EcgSpeed,
    gain: EcgGain,
    selectedLead: EcgLead,
    chartSamplingFrequency: Float,
    currentChartHeartRate: Int?,
    // Меню
    leadItems: Set<EcgLead>,
    // Графики
    chartConfig: ChartSettingsData,
    verticalGraphLines: Int,
    defaultReportChartLines: Int,
    reportChartLinesOptions: List<Int>,
    chartData: List<OfflineEcgChartData>,
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    // Колбэки
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onEcgLeadSelected: (EcgLead) -> Unit,
    onVisibleIndexesChanged: (IntRange) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, EcgAnalysisModules) -> Unit,
    onAttachScreenshotToReport: (IntRange, PageOrientation, Int) -> Unit,
    onViewInfoChanged: (SizeAndDensity) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
) {
    // Цвета
    val isDark = LocalIsDarkTheme.current
    val backColorMax = if (isDark) Color.Black else Color.White
    // The fraction blends from the theme background towards pure black in dark theme or pure white
    // in light theme. For example, backgroundContrast 0 keeps the theme background, 1 gives black
    // or white, and 0.5 lands halfway; changes are animated rather than applied at once.
    val backgroundColor by animateColorAsState(
        targetValue = lerp(
            start = MaterialTheme.colorScheme.background,
            stop = backColorMax,
            fraction = chartConfig.backgroundContrast.value,
        )
    )
    // In dark theme grid contrast is inverted so lines stay visible on a dark background: a minor
    // contrast of 0.2 becomes brightness 0.8 in dark theme and stays 0.2 in light theme.
    val gridMinorValue by remember(isDark, chartConfig) {
        derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor }
    }
    val gridMajorValue by remember(isDark, chartConfig) {
        derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major }
    }
    // Hue 0 and saturation 0 give a pure grey whose level is the derived brightness, fully opaque.
    val gridColor by animateColorAsState(HSV(0f, 0f, gridMinorValue, 1f).toColor())
    val gridDivColor by animateColorAsState(HSV(0f, 0f, gridMajorValue, 1f).toColor())
    val ecgSignalColor = EcgAnalysisColorsStyle.current.ecgSignal
    val markersColor by animateColorAsState(MaterialTheme.colorScheme.primary)
    // Density is read again whenever LocalDensity changes and is passed to the size callback and
    // to ChartContent.
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Each lane is 8 grid squares tall and each square 5 mm, so 4 lanes give 32 squares and 160
    // mm. calculatePixelsPerSample uses that millimeter height together with the pixel height, the
    // speed and the sampling frequency.
    val verticalSquaresInGrid = verticalGraphLines * 8
    val verticalMillimeters = verticalSquaresInGrid * 5
    val pixelsPerSample by remember(viewInfo, speed, chartSamplingFrequency, verticalMillimeters) {
        derivedStateOf {
            // Before the view has been measured the height is 0, so a scale of 1 pixel per sample
            // is used until a real height arrives.
            if (viewInfo.heightPx <= 0) return@derivedStateOf 1f
            calculatePixelsPerSample(
                viewInfo.heightPx,
                verticalMillimeters,
                speed.speedValue,
                chartSamplingFrequency,
            )
        }
    }
    // For example, a view 800 px high with 4 lanes gives lanes 200 px high; scroll offsets and
    // ruler positions are measured in these lane units.
    val laneHeightPx by remember(viewInfo, verticalGraphLines) {
        derivedStateOf { viewInfo.heightPx.toFloat() / verticalGraphLines }
    }
    // Данные и конфигурация
    val charts by remember(viewInfo, speed, gain, chartSamplingFrequency, chartData, chartConfig, markersColor, ecgSignalColor, verticalGraphLines) {
        // Rebuilt when any remember key changes; verticalMillimeters follows verticalGraphLines,
        // which is one of the keys.
        derivedStateOf {
            buildCharts(
                viewInfo = viewInfo,
                chartData = chartData,
                gain = gain, chartConfig = chartConfig, verticalLaneCount = verticalGraphLines,
                verticalMillimeters = verticalMillimeters, speed = speed,
                samplingHz = chartSamplingFrequency, ecgSignalColor = ecgSignalColor,
                markersColor = markersColor
            )
        }
    }
    val grid by remember(viewInfo, chartConfig, gridColor, gridDivColor, verticalMillimeters) {
        derivedStateOf { buildGrid(viewInfo, verticalMillimeters, chartConfig, gridColor, gridDivColor) }
    }
    // The chart state bundles the scroll state, charts, background color and grid that the
    // container draws from.
    val chartState by remember(charts, backgroundColor, waveformScrollState, grid) {
        derivedStateOf { buildChartState(waveformScrollState, charts, backgroundColor, grid) }
    }
    // Пересчёт прокрутки при изменении размера/данных
    LaunchedEffect(viewInfo, charts) {
        // Runs after a size or chart change so the scroll extent matches the new view height and
        // content.
        chartState.resizeScroll2(viewInfo.widthPx, viewInfo.heightPx)
    }
    // One WaveformApp is created for the lifetime of this composition and shared with the
    // container.
    val app = remember { WaveformApp() }
    val rememberAdapterScroll = inpRememberWaveformScrollbarAdapter(waveformScrollState)
    val laneSize by remember(chartData) {
        derivedStateOf {
            // Lane size is the sample count of the first chart's storage; with no chart data it is
            // 0, which the lane math below treats as "no lanes".
            chartData.firstOrNull()?.data?.data?.storage?.size ?: 0
        }
    }
    // The first visible sample is taken from the scroll position, the lane count and the lane
    // size.
    val visibleStartIndex by derivedStateOf {
        waveformScrollState.getVerticalStartVisibleIndex(verticalGraphLines, laneSize)
    }
    val visibleEndIndex by derivedStateOf {
        // The end index also needs the total sample count summed over every chart, so the last
        // partial screen is bounded by the data.
        waveformScrollState.getVerticalEndVisibleIndex(verticalGraphLines, laneSize, chartData.sumOf { it.data.data.storage.size })
    }
    // Number of samples from the first to the last visible index.
    val viewIndexesSize by remember(visibleStartIndex, visibleEndIndex) {
        derivedStateOf { visibleEndIndex - visibleStartIndex }
    }
    val lastVisibleViewLane by remember(viewIndexesSize, laneSize) {
        // For example, 3500 visible samples with a lane size of 1000 put the end of the data in
        // lane 3; with a lane size of 0 the lane is 0.
        derivedStateOf { if (laneSize == 0) 0 else viewIndexesSize / laneSize }
    }
    // Pixel position where the visible data ends, passed to the offset handler and ChartContent.
    val lastDataOffset by remember(viewIndexesSize, lastVisibleViewLane, laneHeightPx, laneSize) {
        derivedStateOf {
            // Samples left in that last lane: 3500 - 3 * 1000 = 500.
            val indexInLastLane = viewIndexesSize - lastVisibleViewLane * laneSize
            // Bottom edge of the last lane: with 200 px lanes, (3 + 1) * 200 = 800 px.
            val maxY = (lastVisibleViewLane + 1) * laneHeightPx
            // Horizontal end of the data in that lane, here 500 samples times pixels per sample.
            val maxX = indexInLastLane * pixelsPerSample
            Offset(maxX, maxY)
        }
    }
    LaunchedEffect(indexToScroll) {
        // A null index means no scroll was requested.
        val index = indexToScroll ?: return@LaunchedEffect
        // Lane of the requested sample: with laneSize 1000, index 2500 falls in lane 2, so the
        // scroll goes to 2 * laneHeightPx. With no data laneSize is 0 and there is no lane to
        // scroll to.
        if (laneSize == 0) return@LaunchedEffect
        val indexToScrollLane = (floor(index.toFloat() / laneSize)).roundToInt()
        val scrollY = indexToScrollLane * laneHeightPx
        // The fractional lane offset is cut to whole pixels for the scroll call.
        waveformScrollState.scrollTo(scrollY.toInt())
    }
    // The preview flag is saveable, so it survives recreation of the screen; the ruler state below
    // uses plain remember and starts over.
    val showScreenshotPreview = rememberSaveable { mutableStateOf(false) }
    val arrhythmiaRulerModeEnabled = remember { mutableStateOf(false) }
    val arrhythmiaRulerDragState = remember { mutableStateOf(DragState.Idle) }
    val arrhythmiaRulerStart = remember { mutableStateOf(Offset.Zero) }
    val arrhythmiaRulerEnd = remember { mutableStateOf(Offset.Zero) }
    // Reports the visible samples as an inclusive range each time either bound or the data
    // changes.
    LaunchedEffect(visibleStartIndex, visibleEndIndex, chartData) {
        onVisibleIndexesChanged(IntRange(visibleStartIndex, visibleEndIndex))
    }
    // Drag state transitions are settled here: cancel and end both return the state to Idle so the
    // next drag starts clean.
    LaunchedEffect(arrhythmiaRulerDragState.value) {
        when(arrhythmiaRulerDragState.value) {
            // A cancelled drag also clears both ruler points to Offset.Zero.
            DragState.DragCancel -> {
                arrhythmiaRulerDragState.value = DragState.Idle
                arrhythmiaRulerStart.value = Offset.Zero
                arrhythmiaRulerEnd.value = Offset.Zero
            }
            // A finished drag keeps the start and end points as they were and only returns to
            // Idle.
            DragState.DragEnd -> {
                arrhythmiaRulerDragState.value = DragState.Idle
            }
            else -> {}
        }
    }
    val scope = rememberCoroutineScope()
    val overscroll = rememberOverscrollEffect()
    // Keyboard scrolling applies to the whole column and runs its scroll calls in the
    // composition's coroutine scope.
    Column(
        modifier = modifier.inpKeyboardScroll(waveformScrollState, scope),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The chart row takes all height the menu below does not use.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The lead label has a fixed 34 dp width so the chart always starts at the same x; it
            // shows an empty string when there is no chart data.
            Text(
                text = chartData.firstOrNull()?.leadName.orEmpty(),
                modifier = Modifier
                    .padding(
                        horizontal = 4.dp
                    ).requiredWidthIn(min = 34.dp, max = 34.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // End padding equals the scrollbar thickness so the chart does not lie under the
                // scrollbar drawn at the end of the same Box. Each offset change is passed to the
                // scroll state together with the lane height, last visible lane, data end offset,
                // lane size and pixels per sample.
                EcgAnalysisKrafiksContainer(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(color = MaterialTheme.colorScheme.background)
                        .padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = InpLocalScrollbarStyle.current.thickness,
                            bottom = 0.dp
                        )
                        .inpScrollable(
                            state = waveformScrollState,
                            orientation = Orientation.Vertical,
                            overscrollEffect = overscroll
                        ),
                    chartState = chartState,
                    moduleType = EcgAnalysisModules.MINI_HOLTER,
                    app = app,
                    onOffsetChanged = {
                        waveformScrollState.onChartOffsetChanged(laneHeightPx,
                            lastVisibleViewLane, lastDataOffset, laneSize, pixelsPerSample, it
                        )
                    },
                    onSizeChanged = onChartSizeChanged(onViewInfoChanged, density),
                    onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
                    onRulerDrag = onRulerDrag(arrhythmiaRulerModeEnabled, arrhythmiaRulerDragState),
                    content = {
                        ChartContent(
                            currentChartHeartRate = currentChartHeartRate,
                            density = density,
                            chartSamplingFrequency = chartSamplingFrequency,
                            waveformScrollState = waveformScrollState,
                            chartData = chartData,
                            speed = speed,
                            defaultReportChartLines = defaultReportChartLines,
                            reportChartLinesOptions = reportChartLinesOptions,
                            visibleStartIndex = visibleStartIndex,
                            onAttachScreenshotToReport = onAttachScreenshotToReport,
                            showScreenshotPreview = showScreenshotPreview,
                            indexToScroll = indexToScroll,
                            laneSize = laneSize,
                            laneHeightPx = laneHeightPx,
                            pixelsPerSample = pixelsPerSample,
                            onScrollToIndexPerformed = onScrollToIndexPerformed,
                            ecgSignalColor = ecgSignalColor,
                            arrhythmiaRulerModeEnabled = arrhythmiaRulerModeEnabled,
                            lastDataOffset = lastDataOffset,
                            arrhythmiaRulerStart = arrhythmiaRulerStart,
                            arrhythmiaRulerEnd = arrhythmiaRulerEnd,
                            arrhythmiaRulerDragState = arrhythmiaRulerDragState,
                        )
                    }
                )
                // The scrollbar reads the same WaveformScrollState through its adapter and stays
                // shown at all times.
                InpScrollbarView(
                    adapter = rememberAdapterScroll,
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    alwaysShow = true
                )
            }
        }
        // The ruler and screenshot handlers each receive both mode flags and the ruler drag state.
        MiniHolterInferiorMenu(
            modifier = Modifier.fillMaxWidth(),
            gain = gain, speed = speed, lead = selectedLead,
            items = leadItems, isScreenshotPreviewEnabled = showScreenshotPreview.value,
            isRulerModeEnabled = arrhythmiaRulerModeEnabled.value,
            onEcgGainSelected = onEcgGainSelected,
            onEcgSpeedSelected = onEcgSpeedSelected,
            onEcgLeadSelected = onEcgLeadSelected,
            onRulerState = onRulerModeChanged(
                showScreenshotPreview = showScreenshotPreview,
                arrhythmiaRulerModeEnabled = arrhythmiaRulerModeEnabled,
                arrhythmiaRulerDragState = arrhythmiaRulerDragState
            ),
            onScreenshot = onScreenshotPreviewChanged(
                isRulerModeEnabled = arrhythmiaRulerModeEnabled,
                isScreenshotPreviewEnabled = showScreenshotPreview,
                arrhythmiaRulerDragState = arrhythmiaRulerDragState
            ),
        )
    }
}
