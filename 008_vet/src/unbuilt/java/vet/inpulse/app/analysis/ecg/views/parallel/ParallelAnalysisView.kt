/*
 * Builds the Compose screen that draws several ECG leads side by side on one scrollable waveform
 * canvas, with tools to measure time and amplitude, pick a section for analysis and attach the
 * visible range to a report. Colours, grid, waveforms and view state are derived from settings and
 * the measured view size through remember and derivedStateOf chains. A change in size, speed, gain
 * or data therefore rebuilds the chart and then resizes the scroll extents. Pointer and click
 * callbacks only write state variables. LaunchedEffects keyed on those states turn them into
 * caller callbacks and return them to Idle. Pixel positions become sample indices through
 * pixelsPerSample, and samples become milliseconds through the sampling frequency.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.amplitude
import zalnenex.app.generated.resources.duration
import org.jetbrains.compose.resources.stringResource
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.getHorizontalEndVisibleIndex
import vet.inpulse.app.shared.utils.getHorizontalStartVisibleIndex
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.onDragPrimary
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
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

// Lays out the parallel analysis screen: it derives colours, grid and viewport state, sets up
// the effects that track scrolling and selections, and places the waveform, rulers and tool menu.
@Composable
fun ParallelAnalysisView(
    modifier: Modifier = Modifier,
    speed: EcgSpeed,
    gain: EcgGain,
    chartVerticalSquares: Int,
    chartSamplingFrequency: Float,
    selectedLeads: Set<EcgLead>,
    isZoomAutomatic: Boolean,
    currentChartHeartRate: Int?,
    chartConfig: ChartSettingsData,
    ecgDataType: EcgDataType?,
    chartData: List<OfflineEcgChartData>,
    indexToScroll: Int?,
    waveformScrollState: WaveformScrollState,
    onEcgGainChanged: (EcgGain) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
    onVisibleIndexesChanged: (Int, Int) -> Unit,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
    onSelectSectionForAnalysis: (Int, Int) -> Unit,
    onSampleIndexClicked: (Int) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, EcgAnalysisModules) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
) {
    // Dark theme uses black as the far end of the background contrast blend and light theme uses
    // white.
    val isDark = LocalIsDarkTheme.current
    val backColorMax = if (isDark) Color.Black else Color.White
    // backgroundContrast is the lerp fraction: 0 keeps the theme background, 1 reaches pure black
    // or white, and values between mix the two with an animated change.
    val backgroundColor by animateColorAsState(
        lerp(
            MaterialTheme.colorScheme.background,
            backColorMax, chartConfig.backgroundContrast.value,
        )
    )
    val ecgColor = EcgAnalysisColorsStyle.current.ecgSignal
    val labelColor by animateColorAsState(MaterialTheme.colorScheme.onSurface)
    // Grid contrast values are used directly as HSV brightness, and dark theme inverts them, so a
    // minor contrast of 0.2 gives brightness 0.8, a light grey on a dark background.
    val gridMinor by remember(isDark, chartConfig) {
        derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor }
    }
    val gridMajor by remember(isDark, chartConfig) {
        derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major }
    }
    // Saturation 0 makes both grid colours neutral greys whose value is the derived brightness,
    // and every change animates.
    val gridColor by animateColorAsState(HSV(0f, 0f, gridMinor, 1f).toColor())
    val gridDivColor by animateColorAsState(HSV(0f, 0f, gridMajor, 1f).toColor())
    val markersColor by animateColorAsState(
        MaterialTheme.colorScheme.primary,
    )
    // density feeds viewInfo, so a density change recomputes every size-derived value below.
    val density = key(LocalDensity.current) { LocalDensity.current }
    // viewSize is written by the container's size callback further down; until the first layout it
    // is zero and all geometry is derived for an empty view.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    val viewInfo by remember(viewSize, density) {
        derivedStateOf { SizeAndDensity(viewSize, density) }
    }
    // Each vertical chart square counts as 5 mm, so 8 squares give a 40 mm vertical scale.
    val chartVerticalMillimeters = chartVerticalSquares * 5
    // The keys list every input of the conversion, so any change, including each frame of an
    // animated colour, rebuilds the parallel waveforms from chartData.
    val chart by remember(
        viewInfo, chartData, speed, gain, chartSamplingFrequency, isZoomAutomatic, chartConfig,
        markersColor, labelColor, gridColor, gridDivColor, ecgColor,
    ) {
        derivedStateOf {
            chartData.toParallelWaveforms(
                viewInfo = viewInfo,
                speed = speed,
                gain = gain,
                samplingFrequency = chartSamplingFrequency,
                isZoomAutomatic = isZoomAutomatic,
                chartConfig = chartConfig,
                signalColor = ecgColor,
                labelColor = labelColor,
                gridColor = gridColor,
                gridDivColor = gridDivColor,
                markersColor = markersColor,
            )
        }
    }
    // The grid depends only on view size, vertical millimetres, config and the two grid colours,
    // so speed or gain changes leave it untouched.
    val grid by remember(viewInfo, chartConfig, gridColor, gridDivColor, chartVerticalMillimeters) {
        derivedStateOf {
            viewInfo.parallelGrid(chartVerticalMillimeters, chartConfig, gridColor, gridDivColor)
        }
    }
    // Combines the caller's waveformScrollState with the current waveforms, background and grid
    // into the state handed to the renderer.
    val chartState by remember(chart, backgroundColor, waveformScrollState, grid) {
        derivedStateOf {
            WaveformViewState(waveformScrollState, chart, backgroundColor, grid)
        }
    }
    // Recomputes the scroll extents after the view size or the chart changes, because either can
    // change the drawable width and the content length.
    LaunchedEffect(viewSize, chart) {
        chartState.resizeScroll2(viewSize.width, viewSize.height)
    }
    // Vertical pixels per millimetre times speed in mm/s gives pixels per second, and dividing by
    // the sampling rate gives pixels per sample; e.g. 800 px over 40 mm is 20 px/mm, at 25 mm/s
    // that is 500 px/s, and at 500 Hz exactly 1 px per sample.
    val pixelsPerSample by remember(viewInfo, speed, chartSamplingFrequency, chartVerticalMillimeters) {
        derivedStateOf {
            val pixelsPerMillimeter = viewInfo.verticalSpace / chartVerticalMillimeters
            pixelsPerMillimeter * speed.valuePerSecond.toFloat() / chartSamplingFrequency
        }
    }
    val pixelsPerMilliVolt by remember(viewInfo, chartVerticalMillimeters, gain) {
        // One millivolt is drawn as gainValue mm of the vertical scale, so 20 px/mm at 5 mm/mV
        // gives 100 px/mV. The ruler's amplitude readout divides by this, as the waveform is drawn.
        derivedStateOf { viewInfo.verticalSpace / chartVerticalMillimeters * gain.gainValue }
    }
    // One WaveformApp is kept for the lifetime of this composition and passed to the container.
    val app = remember {
        WaveformApp()
    }
    // The scrollbar adapter reads the same scroll state the canvas scrolls, so bar and waveform
    // stay in step.
    val rememberAdapterScroll = inpRememberWaveformScrollbarAdapter(waveformScrollState)
    // All leads share one horizontal scroll, and the visible range is measured against the first
    // lead's data; with no data, or before a horizontal scroll state exists, the index is 0.
    val visibleStartIndex by remember(chartData, chartState) {
        derivedStateOf {
            if (chartData.isEmpty()) return@derivedStateOf 0
            val data = chartData.first().data.data
            chartState.horizontalScrollState?.getHorizontalStartVisibleIndex(data.maxSize) ?: 0
        }
    }
    val visibleEndIndex by remember(chartData, chartState) {
        derivedStateOf {
            if (chartData.isEmpty()) return@derivedStateOf 0
            chartState.horizontalScrollState?.getHorizontalEndVisibleIndex(chartData.first().data.data.storage.size) ?: 0
        }
    }
    // Turns the visible end index back into pixels, e.g. index 1500 at 2 px per sample is 3000 px;
    // it limits the container's offset callback and feeds the screenshot range.
    val visibleEndPx by remember(chartData, chartState, pixelsPerSample) {
        derivedStateOf {
            if (chartData.isEmpty()) return@derivedStateOf 0f
            val data = chartData.first().data.data
            val endIndex = chartState.horizontalScrollState?.getHorizontalEndVisibleIndex(data.storage.size) ?: 0
            endIndex.times(pixelsPerSample)
        }
    }
    // The click callback stores clickedOffset first and then sets PrimaryClicked, so the click
    // effect reads an up-to-date offset.
    var clickState by remember { mutableStateOf(ClickState.Idle) }
    var clickedOffset by remember { mutableStateOf(Offset.Zero) }
    // The tool starts as morphology selection and changes only through the menu callback at the
    // bottom.
    var selectedTool by remember { mutableStateOf(ParallelTool.MORPHOLOGY_SELECTION) }
    var morphologySelectionDragState by remember { mutableStateOf(DragState.Idle) }
    // Selection start and end are x positions relative to the view, not to the whole signal; a
    // null end means no selection is active.
    val morphologySelectionStart = remember { mutableFloatStateOf(0f) }
    var morphologySelectionEnd by remember { mutableStateOf<Float?>(null) }
    // The direction is fixed on the first drag step that moves more than 1 px from the start, and
    // stays fixed until the next drag start.
    var morphologySelectionDirection by remember { mutableStateOf<DragDirection?>(null) }
    // Ruler tool
    var rulerDragState by remember { mutableStateOf(DragState.Idle) }
    // Ruler points are view-relative pixel offsets, and the end is built from accumulated drag
    // deltas.
    var rulerStart by remember { mutableStateOf(Offset.Zero) }
    var rulerEnd by remember { mutableStateOf(Offset.Zero) }
    // Arrhythmia ruler tool
    var arrhythmiaRulerDragState by remember { mutableStateOf(DragState.Idle) }
    // The arrhythmia ruler keeps its points after the drag ends and clears them only on cancel,
    // unlike the plain ruler.
    var arrhythmiaRulerStart by remember { mutableStateOf(Offset.Zero) }
    var arrhythmiaRulerEnd by remember { mutableStateOf(Offset.Zero) }

    // Reports the visible range whenever either end changes, including the initial 0 and 0 before
    // layout or data.
    LaunchedEffect(visibleStartIndex, visibleEndIndex) {
        onVisibleIndexesChanged(visibleStartIndex, visibleEndIndex)
    }
    // Click handling: Idle clears the stored offset, and PrimaryClicked converts it to a sample
    // and resets to Idle.
    LaunchedEffect(clickState) {
        when (clickState) {
            ClickState.Idle -> {
                clickedOffset = Offset.Zero
            }

            ClickState.PrimaryClicked -> {
                // Rounds the click x to whole samples and adds the first visible index; e.g. x =
                // 300 at 1 px per sample with visible start 1200 reports sample 1500.
                val clickedSampleIdx = (clickedOffset.x / pixelsPerSample)
                    .roundToInt()
                    .plus(visibleStartIndex)

                onSampleIndexClicked(clickedSampleIdx)
                clickState = ClickState.Idle
            }

            else -> {}
        }
    }
    // Idle clears the whole selection, cancel drops only the end before returning to Idle, and
    // DragEnd reports the section before returning to Idle, so every path ends cleared.
    LaunchedEffect(morphologySelectionDragState) {
        when (morphologySelectionDragState) {
            DragState.Idle -> {
                morphologySelectionStart.floatValue = 0f
                morphologySelectionEnd = null
                morphologySelectionDirection = null
            }

            DragState.DragCancel -> {
                morphologySelectionEnd = null
                morphologySelectionDragState = DragState.Idle
            }

            DragState.DragEnd -> {
                val selectionEnd = morphologySelectionEnd
                if (selectionEnd != null) {
                    // Adding scrollPosition turns view-relative x into absolute pixels along the
                    // signal; e.g. scroll 1000 with start 100 and end 400 at 2 px per sample gives
                    // samples 550 and 700.
                    val start = waveformScrollState.scrollPosition + morphologySelectionStart.floatValue
                    val end = waveformScrollState.scrollPosition + selectionEnd
                    val startIdx = (start / pixelsPerSample).roundToInt()
                    val endIdx = (end / pixelsPerSample).roundToInt()
                    // min and max keep the reported range ascending when the user drags right to
                    // left.
                    onSelectSectionForAnalysis(min(startIdx, endIdx), max(startIdx, endIdx))
                    morphologySelectionDragState = DragState.Idle
                } else {
                    morphologySelectionDragState = DragState.Idle
                }
            }

            else -> {}
        }
    }
    // The plain ruler is visible only while dragging: ending or cancelling goes to Idle, and Idle
    // zeroes both points, which hides the overlay.
    LaunchedEffect(rulerDragState) {
        when (rulerDragState) {
            DragState.Idle -> {
                rulerStart = Offset.Zero
                rulerEnd = Offset.Zero
            }

            DragState.DragCancel, DragState.DragEnd -> {
                rulerDragState = DragState.Idle
            }

            else -> {}
        }
    }
    // Idle needs no reset here; only cancel clears the points, so an ended measurement stays on
    // screen.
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
    // A scroll request centres the target sample: its pixel position minus half the viewport,
    // clamped to the scroll range; e.g. sample 5000 at 1 px per sample with a 1200 px viewport
    // scrolls to 4400. A null request does nothing.
    LaunchedEffect(indexToScroll) {
        val indexToScroll = indexToScroll ?: return@LaunchedEffect
        val scrollPosition = (indexToScroll * pixelsPerSample).roundToInt()
        val centeredScrollPosition = scrollPosition - waveformScrollState.viewportSize / 2
        val finalScrollPosition = centeredScrollPosition.coerceIn(0, waveformScrollState.max)
        waveformScrollState.scrollTo(finalScrollPosition)
    }
    // Any scroll sets both selection ends to 0, so the overlay hides because start equals end, and
    // view-relative positions never drift against the moved signal.
    LaunchedEffect(waveformScrollState.scrollPosition) {
        morphologySelectionStart.floatValue = 0f
        morphologySelectionEnd = 0f
    }

    // Localised labels placed before the duration and amplitude readouts.
    val aVal = stringResource(Res.string.amplitude)
    val durVal = stringResource(Res.string.duration)

    val mScope = rememberCoroutineScope()
    val overScroll = rememberOverscrollEffect()
    // Keyboard scrolling is attached to the whole column and runs on this composition's coroutine
    // scope.
    Column(
        modifier = modifier.inpKeyboardScroll(waveformScrollState, mScope),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The chart area takes all height left above the menu, and the scrollbar is overlaid on
        // its bottom edge.
        Box(
            modifier = Modifier
                .weight(1f)
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // The bottom padding equals the scrollbar thickness, so the waveform area ends above
            // the bar; both scroll directions drive the same scroll state.
            EcgAnalysisKrafiksContainer(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(bottom = InpLocalScrollbarStyle.current.thickness)
                    .inpScrollable(waveformScrollState, Orientation.Vertical)
                    .inpScrollable(waveformScrollState, Orientation.Horizontal, overscrollEffect = overScroll)
                    .pointerInput(Unit) {
                        // With a Unit key the gesture detector is installed once, yet the handlers
                        // still follow the current tool because they read the state-backed
                        // variables when each event fires.
                        onDragPrimary(
                            onDragStart = { offset ->
                                when (selectedTool) {
                                    ParallelTool.RULER -> {
                                        rulerStart = offset
                                        rulerEnd = offset
                                        rulerDragState = DragState.DragStart
                                    }

                                    ParallelTool.ARRHYTHMIA_RULER -> {
                                        arrhythmiaRulerStart = offset
                                        arrhythmiaRulerEnd = offset
                                        arrhythmiaRulerDragState = DragState.DragStart
                                    }

                                    ParallelTool.MORPHOLOGY_SELECTION -> {
                                        // Start and end both begin at the touch x, so a zero-width
                                        // selection exists with a non-null end, which the drag
                                        // branch requires in order to extend it.
                                        morphologySelectionStart.floatValue = offset.x
                                        morphologySelectionEnd = offset.x
                                        morphologySelectionDirection = null
                                        morphologySelectionDragState = DragState.DragStart
                                    }

                                    // The screenshot tool ignores drags; its overlay uses a tap
                                    // instead.
                                    ParallelTool.SCREENSHOT_SELECTION -> {}
                                }
                            },
                            onDragEnd = {
                                when (selectedTool) {
                                    ParallelTool.RULER -> rulerDragState = DragState.DragEnd
                                    ParallelTool.ARRHYTHMIA_RULER -> arrhythmiaRulerDragState = DragState.DragEnd
                                    ParallelTool.MORPHOLOGY_SELECTION -> morphologySelectionDragState = DragState.DragEnd
                                    ParallelTool.SCREENSHOT_SELECTION -> {}
                                }
                            },
                            onDragCancel = {
                                when (selectedTool) {
                                    ParallelTool.RULER -> rulerDragState = DragState.DragCancel
                                    ParallelTool.ARRHYTHMIA_RULER -> arrhythmiaRulerDragState = DragState.DragCancel
                                    ParallelTool.MORPHOLOGY_SELECTION -> morphologySelectionDragState = DragState.DragCancel
                                    ParallelTool.SCREENSHOT_SELECTION -> {}
                                }
                            },
                            onDrag = { dragAmount ->
                                when (selectedTool) {
                                    ParallelTool.RULER -> {
                                        // Adding each drag delta to the end makes the ruler end
                                        // follow the pointer from the touch point.
                                        rulerEnd += dragAmount
                                        rulerDragState = DragState.Drag
                                    }

                                    ParallelTool.ARRHYTHMIA_RULER -> {
                                        arrhythmiaRulerEnd += dragAmount
                                        arrhythmiaRulerDragState = DragState.Drag
                                    }

                                    ParallelTool.MORPHOLOGY_SELECTION -> {
                                        // A null end means the selection was already cancelled in
                                        // this drag, so later moves keep sending cancel.
                                        val currentEnd = morphologySelectionEnd
                                        if (currentEnd != null) {
                                            val selectionEnd = currentEnd + dragAmount.x
                                            val delta = selectionEnd - morphologySelectionStart.floatValue
                                            // A 1 px dead zone leaves the direction open for tiny
                                            // moves; e.g. start 200 and end 203 give delta 3 and
                                            // RIGHT, and a later delta of -2 then cancels.
                                            if (morphologySelectionDirection == null) {
                                                morphologySelectionDirection = when {
                                                    delta < -1f -> DragDirection.LEFT
                                                    delta > 1f -> DragDirection.RIGHT
                                                    else -> null
                                                }
                                            }
                                            // Dragging back past the start point cancels the selection
                                            val shouldCancel = when (morphologySelectionDirection) {
                                                DragDirection.RIGHT -> delta < 0f
                                                DragDirection.LEFT -> delta > 0f
                                                null -> false
                                            }
                                            if (shouldCancel) {
                                                // The cancel effect sets the end to null, so the
                                                // rest of this drag falls into the cancel branch
                                                // below.
                                                morphologySelectionDragState = DragState.DragCancel
                                            } else {
                                                morphologySelectionEnd = selectionEnd
                                                morphologySelectionDragState = DragState.Drag
                                            }
                                        } else {
                                            morphologySelectionDragState = DragState.DragCancel
                                        }
                                    }

                                    ParallelTool.SCREENSHOT_SELECTION -> {}
                                }
                            }
                        )
                    },
                app,
                chartState,
                EcgAnalysisModules.PARALLEL,
                { offset ->
                    if (offset.x <= visibleEndPx) {
                        // Within the visible end pixel, the container's offset x is divided by
                        // pixelsPerSample and applied to the scroll state as a raw delta.
                        waveformScrollState.dispatchRawDelta(offset.x / pixelsPerSample)
                    }
                },
                { viewSize = it },
                onScrollToIndexOnModuleRequest,
                { offset ->
                    if (selectedTool == ParallelTool.ARRHYTHMIA_RULER) {
                        // A click while the arrhythmia ruler is the tool clears its markers, and
                        // the click is still turned into a sample index.
                        arrhythmiaRulerDragState = DragState.DragCancel
                    }
                    clickedOffset = offset
                    clickState = ClickState.PrimaryClicked
                }
            ) {
                CurrentHeartRateTextView(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp, 8.dp),
                    currentChartHeartRate
                )
                // Overlay for the selected tool, animated when the tool changes.
                AnimatedContent(selectedTool) { tool ->
                    LaunchedEffect(indexToScroll) {
                        // Tells the caller a pending scroll request was seen; the effect is keyed
                        // on the request, so each new non-null value triggers it.
                        if (indexToScroll != null) {
                            onScrollToIndexPerformed()
                        }
                    }
                    Box(modifier = Modifier.fillMaxSize()) {
                        when (tool) {
                            ParallelTool.MORPHOLOGY_SELECTION -> {
                                val selectionEnd = morphologySelectionEnd
                                // Nothing is drawn when no selection exists or its width is zero,
                                // which also covers the reset after scrolling.
                                if (selectionEnd != null && selectionEnd != morphologySelectionStart.floatValue) {
                                    val start = min(morphologySelectionStart.floatValue, selectionEnd)
                                    val end = max(morphologySelectionStart.floatValue, selectionEnd)
                                    // Pixels to samples to milliseconds; e.g. 250 px at 1 px per
                                    // sample and 500 Hz is 250 samples, or 500.0 ms.
                                    val duration = (end - start) / pixelsPerSample / chartSamplingFrequency * 1000f
                                    // The band is placed at the left edge of the selection, with
                                    // its pixel width converted to dp so it covers exactly the
                                    // dragged span.
                                    Box(
                                        modifier = Modifier
                                            .offset { IntOffset(start.roundToInt(), 0) }
                                            .width(with(density) { (end - start).toDp() })
                                            .fillMaxHeight()
                                            .background(
                                                MaterialTheme.colorScheme.primary.copy(
                                                    alpha = 0.4f
                                                )
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "$durVal ${"%.1f".format(duration)} ms",
                                            color = MaterialTheme.colorScheme.onPrimary
                                        )
                                    }
                                }
                            }

                            ParallelTool.RULER -> {
                                // Horizontal distance gives the time and vertical distance the
                                // amplitude, and the readout needs movement on at least one axis.
                                val width = abs(rulerEnd.x - rulerStart.x)
                                val height = abs(rulerEnd.y - rulerStart.y)
                                if (width > 0f || height > 0f) {
                                    val durationMs = width / pixelsPerSample / chartSamplingFrequency * 1000f
                                    // e.g. a 150 px vertical span at 100 px per mV reads 1.50 mV.
                                    val amplitudeMv = height / pixelsPerMilliVolt
                                    Canvas(modifier = Modifier.fillMaxSize()) {
                                        drawLine(ecgColor, rulerStart, rulerEnd, strokeWidth = 2f)
                                    }
                                    // The readout box is anchored at the ruler's end point, so it
                                    // moves with the pointer.
                                    Column(
                                        modifier = Modifier
                                            .offset { IntOffset(rulerEnd.x.roundToInt(), rulerEnd.y.roundToInt()) }
                                            .background(MaterialTheme.colorScheme.surface)
                                            .padding(4.dp)
                                    ) {
                                        Text(
                                            text = "$durVal ${"%.1f".format(durationMs)} ms",
                                            color = MaterialTheme.colorScheme.onSurface
                                        )
                                        Text(
                                            text = "$aVal ${"%.2f".format(amplitudeMv)} mV",
                                            color = MaterialTheme.colorScheme.onSurface
                                        )
                                    }
                                }
                            }

                            ParallelTool.ARRHYTHMIA_RULER -> {
                                // Only the horizontal distance matters; both markers are
                                // full-height vertical lines at the start and end x.
                                val width = abs(arrhythmiaRulerEnd.x - arrhythmiaRulerStart.x)
                                if (width > 0f) {
                                    val durationMs = width / pixelsPerSample / chartSamplingFrequency * 1000f
                                    Canvas(modifier = Modifier.fillMaxSize()) {
                                        val height = viewSize.height.toFloat()
                                        drawLine(
                                            ecgColor,
                                            Offset(arrhythmiaRulerStart.x, 0f),
                                            Offset(arrhythmiaRulerStart.x, height),
                                            strokeWidth = 2f
                                        )
                                        drawLine(
                                            ecgColor,
                                            Offset(arrhythmiaRulerEnd.x, 0f),
                                            Offset(arrhythmiaRulerEnd.x, height),
                                            strokeWidth = 2f
                                        )
                                    }
                                    // The label sits at the top of the left-hand marker, whichever
                                    // direction the user dragged.
                                    Text(
                                        text = "$durVal ${"%.1f".format(durationMs)} ms",
                                        color = MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier
                                            .offset { IntOffset(min(arrhythmiaRulerStart.x, arrhythmiaRulerEnd.x).roundToInt(), 0) }
                                            .background(MaterialTheme.colorScheme.surface)
                                            .padding(4.dp)
                                    )
                                }
                            }

                            // The tinted overlay covers the chart, and a tap attaches the visible
                            // sample range in portrait orientation.
                            ParallelTool.SCREENSHOT_SELECTION -> {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                                        .clickable {
                                            // Converts the visible end pixel back to a sample,
                                            // giving the inclusive end of the attached range.
                                            val endIndex = (visibleEndPx / pixelsPerSample).roundToInt()
                                            onAttachScreenshotToReport(
                                                visibleStartIndex..endIndex,
                                                PageOrientation.Portrait
                                            )
                                        }
                                )
                            }
                        }
                    }
                }
            }
            // Horizontal scrollbar driven by the adapter built from the shared scroll state.
            InpScrollbarView(
                rememberAdapterScroll,
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                isVertical = false,
            )
        }

        // The menu shows and changes gain, speed, leads and tool; its tool callback cancels the
        // arrhythmia ruler first, so its markers do not stay over another tool.
        ParallelInferiorMenu(
            Modifier.fillMaxWidth(),
            gain,
            speed,
            isZoomAutomatic,
            selectedLeads,
            ecgDataType,
            selectedTool,
            onSelectedLeadsChanged,
            onEcgGainChanged,
            onEcgSpeedChanged,
        ) { tool ->
            arrhythmiaRulerDragState = DragState.DragCancel
            selectedTool = tool
        }
    }
}
