package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Amplitude
import zalnenex.app.generated.resources.Duration
import zalnenex.app.generated.resources.Res
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionBounds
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
import vet.inpulse.app.shared.utils.visibleEndPx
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
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Parallel "All Leads" tab:
 * a single chart that shows all leads together instead of scrolling a single lead.
 */
@Composable
fun ParallelAnalysisView(
    modifier: Modifier = Modifier,

    // Chart calculation parameters.
    speed: EcgSpeed,
    gain: EcgGain,
    chartVerticalSquares: Int,
    chartSamplingFrequency: Float,

    // Selected leads.
    selectedLeads: Set<EcgLead>,

    // Analysis settings / state
    isZoomAutomatic: Boolean,
    showRPeaks: Boolean,
    onShowRPeaksChanged: (Boolean) -> Unit,
    currentChartHeartRate: Int?,

    //Chart Settings
    chartConfig: ChartSettingsData,

    // Data
    ecgDataType: EcgDataType?,
    chartData: List<OfflineEcgChartData>,

    // Navigation
    indexToScroll: Int?,
    waveformScrollState: WaveformScrollState,

    //Selections
    selectionBounds: MorphologySelectionBounds,

    // Debug
    showFps: Boolean,

    // Callbacks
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
    val isDark = LocalIsDarkTheme.current
    // backgroundContrast blends from the theme background (0) toward pure black or white (1).
    val backgroundColor by animateColorAsState(
        lerp(
            MaterialTheme.colorScheme.background,
            if (isDark) Color.Black else Color.White,
            chartConfig.backgroundContrast.value
        )
    )

    val ecgSignalColor = EcgAnalysisColorsStyle.current.ecgSignal
    val ecgLabelColor by animateColorAsState(MaterialTheme.colorScheme.onSurface)
    val gridMinorValue by remember(isDark, chartConfig) {
        // In dark theme the grid contrast value is inverted (1 − value), so the same setting gives
        // equally visible lines on a dark background.
        derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor }
    }
    val gridMajorValue by remember(isDark, chartConfig) {
        derivedStateOf { if (isDark) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major }
    }
    // Saturation 0 gives a grey whose brightness is the contrast value. Animating the colour
    // avoids a jump when the theme or setting changes.
    val gridColor by animateColorAsState(HSV(0f, 0f, gridMinorValue, 1f).toColor())
    val gridDivColor by animateColorAsState(HSV(0f, 0f, gridMajorValue, 1f).toColor())
    val markersColor by animateColorAsState(MaterialTheme.colorScheme.primary)

    // Keying on the density value makes the density used by viewInfo change only when LocalDensity
    // does.
    val density = key(LocalDensity.current) { LocalDensity.current }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    val viewInfo by remember(viewSize, density) {
        derivedStateOf { SizeAndDensity(viewSize, density) }
    }

    // ---------------------------------------------------------------------
    // Chart height in millimetres (5 mm per square)
    // ---------------------------------------------------------------------
    val verticalMillimeters = chartVerticalSquares * 5

    // ---------------------------------------------------------------------
    // PointMarkers
    // ---------------------------------------------------------------------
    // R-peak point markers are shown on D2 only, and on no lead when
    // R-peaks are hidden.
    val pointMarkersAllowedLeadNames by remember(showRPeaks) {
        // The lead names given here are the only ones the chart builder may draw point markers on.
        // An empty set turns markers off on all leads.
        derivedStateOf { if (showRPeaks) setOf("D2") else emptySet() }
    }

    // ---------------------------------------------------------------------
    // Build chart, grid and widget state
    // ---------------------------------------------------------------------
    val chart by remember(viewInfo, chartData, speed, gain, chartSamplingFrequency, isZoomAutomatic, chartConfig, markersColor, ecgLabelColor, gridColor, gridDivColor, ecgSignalColor, pointMarkersAllowedLeadNames) {
        derivedStateOf {
            ChartBuilderParallelAllLeads(
                chartData = chartData,
                viewInfo = viewInfo,
                color = ecgSignalColor.value,
                labelColor = ecgLabelColor.value,
                gridColor = gridColor.value,
                gridDivColor = gridDivColor.value,
                markersColor = markersColor.value,
                gain = gain,
                speed = speed,
                spaceBetweenLeads = 1,
                sampleFrequency = chartSamplingFrequency,
                isZoomAutomatic = isZoomAutomatic,
                chartConfig = chartConfig,
                allowPlayButton = true,
                leadsGap = 0f,
                pointMarkersAllowedLeadNames = pointMarkersAllowedLeadNames,
                maxWidthPx = viewInfo.widthPx
            )
        }
    }

    val grid by remember(viewInfo, chartConfig, gridColor, gridDivColor, verticalMillimeters) {
        derivedStateOf {
            GridBuilder(
                viewInfo = viewInfo,
                color = gridColor.value,
                divColor = gridDivColor.value,
                showBottomMarkers = true,
                showNumericMarkers = false,
                baseBoxLabeled = 1f,
                verticalMillimeters = verticalMillimeters,
                gridBoldThickness = chartConfig.gridBoldThickness.value,
                gridThickness = chartConfig.gridThickness.value
            )
        }
    }

    val chartState by remember(chart, backgroundColor, waveformScrollState, grid) {
        derivedStateOf {
            WaveformViewState(
                charts = chart,
                grid = grid,
                backgroundColor = backgroundColor.value,
                horizontalScrollState = waveformScrollState
            )
        }
    }

    // Resize the chart scroll whenever the view size or the charts change.
    LaunchedEffect(viewSize, chart) {
        // The scroll range depends on the view size and the chart content, so it is recomputed
        // whenever either changes.
        chartState.resizeScroll2(viewSize.width, viewSize.height)
    }

    val pixelsPerSample by remember(viewInfo, speed, chartSamplingFrequency) {
        derivedStateOf {
            // Pixels per sample depend on the view height, because the vertical millimetre count
            // fixes the pixel size of a millimetre. The horizontal scale follows that same
            // millimetre.
            ChartWidthCalculation(speed = speed, frameSizePx = viewInfo.heightPx, verticalMillimeters = verticalMillimeters, sampleFrequency = chartSamplingFrequency)
        }
    }

    val pixelsPerMilliVolt by remember(viewInfo, verticalMillimeters) {
        derivedStateOf {
            // Pixels per millivolt also come from the view height divided over
            // verticalMillimeters, so amplitude and time share one millimetre scale.
            ChartHeightCalculation(frameSizePx = viewInfo.heightPx, verticalMillimeters = verticalMillimeters)
        }
    }

    // A single WaveformApp is kept for the whole life of this composable.
    val app = remember { WaveformApp() }
    val rememberAdapterScroll = inpRememberWaveformScrollbarAdapter(waveformScrollState)

    // ---------------------------------------------------------------------
    // Visible sample indexes
    // ---------------------------------------------------------------------
    val visibleStartIndex by remember(chartData) {
        // With no chart data the start index is 0. Otherwise it is derived from the first series'
        // maxSize, so all series are assumed to share its length.
        derivedStateOf {
            if (chartData.isEmpty()) {
                0
            } else {
                val dataMaxSize = chartData.first().data.data.maxSize
                // A null horizontal scroll state yields index 0 rather than failing.
                chartState.horizontalScrollState?.getHorizontalStartVisibleIndex(dataMaxSize) ?: 0
            }
        }
    }
    val visibleEndIndex by remember(chartData, chartState) {
        derivedStateOf {
            if (chartData.isEmpty()) {
                0
            } else {
                // The end index uses the first series' current storage size, not its maxSize. It
                // never points past the samples actually held.
                val dataSize = chartData.first().data.data.storage.size
                chartState.horizontalScrollState?.getHorizontalEndVisibleIndex(dataSize) ?: 0
            }
        }
    }
    val visibleEndPx by remember(chartState) {
        derivedStateOf { chartState.horizontalScrollState?.visibleEndPx ?: 0f }
    }

    var clickState by remember { mutableStateOf(ClickState.Idle) }
    var clickedOffset by remember { mutableStateOf(Offset.Zero) }

    // ---------------------------------------------------------------------
    // Tools: rulers, morphology selection and screenshot
    // ---------------------------------------------------------------------
    var selectedTool by remember { mutableStateOf(ParallelTool.MORPHOLOGY_SELECTION) }

    // Morphology selection
    var morphologySelectionDragState by remember { mutableStateOf(DragState.Idle) }
    var morphologySelectionStart by remember { mutableFloatStateOf(0f) }
    var morphologySelectionEnd by remember { mutableStateOf<Float?>(null) }
    var morphologySelectionDirection by remember { mutableStateOf<DragDirection?>(null) }

    // Ruler
    var rulerDragState by remember { mutableStateOf(DragState.Idle) }
    var rulerStart by remember { mutableStateOf(Offset.Zero) }
    var rulerEnd by remember { mutableStateOf(Offset.Zero) }

    // Arrhythmia ruler
    var arrhythmiaRulerDragState by remember { mutableStateOf(DragState.Idle) }
    var arrhythmiaRulerStart by remember { mutableStateOf(Offset.Zero) }
    var arrhythmiaRulerEnd by remember { mutableStateOf(Offset.Zero) }

    // This reports the visible range upward whenever either end changes, including the 0/0 range
    // shown when there is no data.
    LaunchedEffect(visibleStartIndex, visibleEndIndex) {
        onVisibleIndexesChanged(visibleStartIndex, visibleEndIndex)
    }

    // Turn a primary click into a sample index.
    LaunchedEffect(clickState) {
        when (clickState) {
            ClickState.Idle -> clickedOffset = Offset.Zero
            ClickState.PrimaryClicked -> {
                // Adding visibleStartIndex treats the click offset as relative to the first
                // visible sample. For example, a click at x=300 with pixelsPerSample=1.5 and
                // visibleStartIndex=1000 reports sample 1200. The click state is then set back to
                // Idle so the next click triggers this effect again.
                val index = (clickedOffset.x / pixelsPerSample).roundToInt() + visibleStartIndex
                onSampleIndexClicked(index)
                clickState = ClickState.Idle
            }
            else -> Unit
        }
    }

    // Turn a finished morphology selection into a sample range.
    LaunchedEffect(morphologySelectionDragState) {
        when (morphologySelectionDragState) {
            DragState.Idle -> {
                // Idle clears every part of the selection, including its direction, so the next
                // drag starts fresh.
                morphologySelectionStart = 0f
                morphologySelectionEnd = null
                morphologySelectionDirection = null
            }
            DragState.DragCancel -> {
                morphologySelectionEnd = null
                // A cancel hides the selection rectangle at once, then goes to Idle, which resets
                // the rest.
                morphologySelectionDragState = DragState.Idle
            }
            DragState.DragEnd -> {
                // A drag that ended with no selection end set (for example after a scroll cleared
                // it) reports nothing. It only returns the state to Idle.
                val dragEnd = morphologySelectionEnd ?: run {
                    morphologySelectionDragState = DragState.Idle
                    return@LaunchedEffect
                }
                // Selection start and end are stored in view pixels. Adding the scroll position
                // makes them absolute chart pixels before they are divided into sample indexes.
                val absoluteStart = waveformScrollState.scrollPosition + morphologySelectionStart
                val absoluteEnd = waveformScrollState.scrollPosition + dragEnd
                val indexStart = (absoluteStart / pixelsPerSample).roundToInt()
                val indexEnd = (absoluteEnd / pixelsPerSample).roundToInt()
                // A leftward drag gives an end before its start. Ordering the two indexes means
                // onSelectSectionForAnalysis always receives start <= end.
                val adjustedStart = min(indexStart, indexEnd)
                val adjustedEnd = max(indexStart, indexEnd)
                onSelectSectionForAnalysis(adjustedStart, adjustedEnd)
                morphologySelectionDragState = DragState.Idle
            }
            else -> Unit
        }
    }

    LaunchedEffect(rulerDragState) {
        when (rulerDragState) {
            DragState.Idle -> {
                // A ruler is cleared only once the state reaches Idle. DragEnd and DragCancel both
                // lead there, so a finished ruler does not stay drawn.
                rulerStart = Offset.Zero
                rulerEnd = Offset.Zero
            }
            DragState.DragCancel -> rulerDragState = DragState.Idle
            DragState.DragEnd -> rulerDragState = DragState.Idle
            else -> Unit
        }
    }

    LaunchedEffect(arrhythmiaRulerDragState) {
        when (arrhythmiaRulerDragState) {
            // Only a cancel clears the arrhythmia ruler. After DragEnd the line stays drawn until
            // a click or a tool change cancels it.
            DragState.DragCancel -> {
                arrhythmiaRulerDragState = DragState.Idle
                arrhythmiaRulerStart = Offset.Zero
                arrhythmiaRulerEnd = Offset.Zero
            }
            DragState.DragEnd -> arrhythmiaRulerDragState = DragState.Idle
            else -> Unit
        }
    }

    // Keep scroll in sync with external index navigation.
    LaunchedEffect(indexToScroll) {
        val idx = indexToScroll ?: return@LaunchedEffect
        // The sample index is converted to chart pixels. Half the viewport is then subtracted so
        // the target sits in the middle, and the result is clamped to 0..max. Targets near either
        // end of the record stop at the edge instead of being centred.
        val targetPx = (idx * pixelsPerSample).roundToInt()
        // Center the target sample in the viewport.
        val centered = (targetPx - waveformScrollState.viewportSize / 2)
            .coerceIn(0, waveformScrollState.max)
        waveformScrollState.scrollTo(centered)
    }

    // Clear the morphology selection when the scroll position changes.
    LaunchedEffect(waveformScrollState.scrollPosition) {
        // Start and end are kept in view pixels. After a scroll they would point at different
        // samples, so the selection is dropped rather than moved.
        morphologySelectionStart = 0f
        morphologySelectionEnd = null
    }

    // ---------------------------------------------------------------------
    // Layout: chart (top) + bottom controls/tools
    // ---------------------------------------------------------------------

    // Resources
    val ampStr = stringResource(Res.string.Amplitude)
    val durStr = stringResource(Res.string.Duration)

    val scope = rememberCoroutineScope()

    val overscroll = rememberOverscrollEffect()
    Column(
        modifier = modifier.inpKeyboardScroll(waveformScrollState, scope)
    ) {
        Box(
            Modifier
                .weight(1f)
                .background(MaterialTheme.colorScheme.background)
        ) {
            EcgAnalysisKrafiksContainer(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(bottom = InpLocalScrollbarStyle.current.thickness)
                    .inpScrollable(waveformScrollState, Orientation.Vertical)
                    .inpScrollable(waveformScrollState, Orientation.Horizontal, overscrollEffect = overscroll)
                    .pointerInput(Unit) {
                        onDragPrimary(
                            onDragStart = { offset ->
                                when (selectedTool) {
                                    ParallelTool.RULER -> {
                                        // Start and end are both set at the press point, so the
                                        // line has zero length until the first drag delta arrives.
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
                                        // Selection values are x-positions only. The rectangle
                                        // always spans the full canvas height.
                                        morphologySelectionStart = offset.x
                                        morphologySelectionEnd = offset.x
                                        morphologySelectionDirection = null
                                        morphologySelectionDragState = DragState.DragStart
                                    }
                                    ParallelTool.SCREENSHOT_SELECTION -> Unit
                                }
                            },
                            onDragEnd = {
                                when (selectedTool) {
                                    ParallelTool.RULER -> rulerDragState = DragState.DragEnd
                                    ParallelTool.ARRHYTHMIA_RULER -> arrhythmiaRulerDragState = DragState.DragEnd
                                    ParallelTool.MORPHOLOGY_SELECTION -> morphologySelectionDragState = DragState.DragEnd
                                    ParallelTool.SCREENSHOT_SELECTION -> Unit
                                }
                            },
                            onDragCancel = {
                                when (selectedTool) {
                                    ParallelTool.RULER -> rulerDragState = DragState.DragCancel
                                    ParallelTool.ARRHYTHMIA_RULER -> arrhythmiaRulerDragState = DragState.DragCancel
                                    ParallelTool.MORPHOLOGY_SELECTION -> morphologySelectionDragState = DragState.DragCancel
                                    ParallelTool.SCREENSHOT_SELECTION -> Unit
                                }
                            },
                            onDrag = drag@{ dragAmount ->
                                when (selectedTool) {
                                    ParallelTool.RULER -> {
                                        rulerEnd += dragAmount
                                        rulerDragState = DragState.Drag
                                    }
                                    ParallelTool.ARRHYTHMIA_RULER -> {
                                        arrhythmiaRulerEnd += dragAmount
                                        arrhythmiaRulerDragState = DragState.Drag
                                    }
                                    ParallelTool.MORPHOLOGY_SELECTION -> {
                                        // If the selection end was cleared in the middle of a
                                        // drag, such as by a scroll, the drag is cancelled instead
                                        // of resumed from a missing point.
                                        val selectionEnd = morphologySelectionEnd?.let { it + dragAmount.x } ?: run {
                                            morphologySelectionDragState = DragState.DragCancel
                                            return@drag
                                        }
                                        val delta = selectionEnd - morphologySelectionStart
                                        // The first clear movement fixes the selection direction.
                                        if (morphologySelectionDirection == null) {
                                            // Movement within ±1 px of the start does not fix a
                                            // direction. Small jitter at the press point therefore
                                            // can't lock the drag to one side.
                                            morphologySelectionDirection = when {
                                                delta < -1f -> DragDirection.LEFT
                                                delta > 1f -> DragDirection.RIGHT
                                                else -> null
                                            }
                                        }
                                        val direction = morphologySelectionDirection
                                        // Crossing back over the start point cancels the selection.
                                        val shouldCancel = when (direction) {
                                            DragDirection.RIGHT -> delta < 0f
                                            DragDirection.LEFT -> delta > 0f
                                            null -> false
                                        }
                                        if (shouldCancel) {
                                            morphologySelectionDragState = DragState.DragCancel
                                            return@drag
                                        }
                                        morphologySelectionEnd = selectionEnd
                                        morphologySelectionDragState = DragState.Drag
                                    }
                                    ParallelTool.SCREENSHOT_SELECTION -> Unit
                                }
                            },
                        )
                    },
                app = app,
                state = chartState,
                module = EcgAnalysisModules.PARALLEL,
                showFps = showFps,
                onScroll = { scrollDelta ->
                    if (scrollDelta.x < 0f || visibleEndPx > pixelsPerSample) {
                        waveformScrollState.dispatchRawDelta(scrollDelta.x)
                    }
                },
                onSizeChanged = { viewSize = it },
                onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
                onPrimaryClick = { offset ->
                    if (selectedTool == ParallelTool.ARRHYTHMIA_RULER) {
                        // A primary click while the arrhythmia ruler is active clears that ruler
                        // and is not turned into a sample-index click.
                        arrhythmiaRulerDragState = DragState.DragCancel
                    } else {
                        clickedOffset = offset
                        clickState = ClickState.PrimaryClicked
                    }
                },
            ) {
                // Notify once the requested index has been scrolled to.
                LaunchedEffect(indexToScroll) {
                    // This runs inside the chart container, so the callback fires after the
                    // container has composed with the new index. Callers use it to clear
                    // indexToScroll, and a null value fires nothing.
                    if (indexToScroll != null) onScrollToIndexPerformed()
                }
                Canvas(Modifier.fillMaxSize()) {
                    val selectionEnd = morphologySelectionEnd
                    if (selectionEnd != null) {
                        // The selection is drawn as a translucent band in the signal colour, from
                        // the smaller to the larger x, so drags in either direction show
                        // correctly.
                        drawRect(
                            color = ecgSignalColor.copy(alpha = 0.2f),
                            topLeft = Offset(min(morphologySelectionStart, selectionEnd), 0f),
                            size = Size(abs(selectionEnd - morphologySelectionStart), size.height),
                        )
                    }
                    // Only the active tool's ruler is drawn. A ruler that keeps its points when
                    // the tool changes stays hidden.
                    when (selectedTool) {
                        ParallelTool.RULER -> drawLine(ecgSignalColor, rulerStart, rulerEnd)
                        ParallelTool.ARRHYTHMIA_RULER -> drawLine(ecgSignalColor, arrhythmiaRulerStart, arrhythmiaRulerEnd)
                        else -> Unit
                    }
                }
            }

            InpScrollbarView(
                rememberAdapterScroll,
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                isVertical = false,
            )
        }

        ParallelInferiorMenu(
            modifier = Modifier.fillMaxWidth(),
            gain = gain,
            speed = speed,
            selectedLeads = selectedLeads,
            ecgDataType = ecgDataType,
            selectedTool = selectedTool,
            showRPeaks = showRPeaks,
            onShowRPeaksChanged = { onShowRPeaksChanged(!showRPeaks) },
            onSelectedLeadsChanged = onSelectedLeadsChanged,
            onEcgGainChanged = onEcgGainChanged,
            onEcgSpeedChanged = onEcgSpeedChanged,
            onToolChanged = { newTool ->
                selectedTool = newTool
                arrhythmiaRulerDragState = DragState.DragCancel
            },
        )
    }
}
