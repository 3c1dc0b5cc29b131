/*
 * Draws every selected ECG lead stacked in one horizontally scrolling waveform view. It turns the
 * chart settings, the view size and the chart data into remembered charts, a shared grid and a
 * WaveformViewState whose scroll state comes from the caller. Pixel scales are derived from the
 * view height, speed, gain and sampling frequency, and the same scales convert pointer positions
 * into absolute sample indexes. Pointer gestures only write per-tool state such as DragState,
 * ClickState and offsets. LaunchedEffects then react to those changes by reporting ranges or
 * indexes and resetting state, so each DragEnd or DragCancel must pass back through Idle. A
 * screenshot strip maps its pixel position to a sample range for the report, and a stateless
 * bottom menu reports tool, gain, speed, lead and R-peak changes through callbacks.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BubbleChart
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material.icons.outlined.LinearScale
import androidx.compose.material.icons.outlined.PhotoSizeSelectSmall
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.AnalysisBarButton
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionBounds
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionOverlay
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.getHorizontalEndVisibleIndex
import vet.inpulse.app.shared.utils.getHorizontalStartVisibleIndex
import vet.inpulse.app.shared.utils.getVisibleEndPx
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.LeadsSelectorItemView
import vet.inpulse.app.shared.views.ParallelArrhythmiaRulerView
import vet.inpulse.app.shared.views.RulerView
import vet.inpulse.app.shared.views.VisibleLeadsSelectorView
import vet.inpulse.app.shared.views.inpKeyboardScroll
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.toString
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.amplitude
import zalnenex.app.generated.resources.analysis_mode
import zalnenex.app.generated.resources.arrhythmia
import zalnenex.app.generated.resources.arrhythmia_ruler_mode
import zalnenex.app.generated.resources.attach_to_report
import zalnenex.app.generated.resources.duration
import zalnenex.app.generated.resources.horizontal_text
import zalnenex.app.generated.resources.morphology
import zalnenex.app.generated.resources.parallel_hide_r_peaks
import zalnenex.app.generated.resources.parallel_show_r_peaks
import zalnenex.app.generated.resources.ruler
import zalnenex.app.generated.resources.ruler_mode
import zalnenex.app.generated.resources.screenshot
import zalnenex.app.generated.resources.screenshot_mode
import zalnenex.app.generated.resources.vertical_text
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Parallel "All Leads" tab: every selected lead drawn in one chart, with rulers, a morphology
 * selection, a report screenshot strip and the bottom tool menu.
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
    // The lerp fraction is backgroundContrast: 0 keeps the theme background and 1 gives pure black
    // in dark theme or pure white in light theme. animateColorAsState eases the change instead of
    // jumping.
    val backgroundColor by animateColorAsState(
        lerp(
            MaterialTheme.colorScheme.background,
            if (isDark) Color.Black else Color.White,
            chartConfig.backgroundContrast.value
        )
    )

    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
    val ecgLabelColor by animateColorAsState(MaterialTheme.colorScheme.onSurface)
    // In dark theme the setting is mirrored, so a value keeps the same distance from a black
    // background as it has from a white one. For example, 0.9 gives a grey of brightness 0.9 in
    // light theme and 0.1 in dark theme.
    val gridMinorValue = if (isDark) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor
    val gridMajorValue = if (isDark) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major
    // Saturation 0 gives a grey whose brightness is the contrast value.
    val gridColor by animateColorAsState(HSV(0f, 0f, gridMinorValue, 1f).toColor())
    // The major grid lines use the same mirrored brightness, taken from the major contrast value.
    val gridDivColor by animateColorAsState(HSV(0f, 0f, gridMajorValue, 1f).toColor())
    val markersColor by animateColorAsState(MaterialTheme.colorScheme.primary)

    // The density feeds viewInfo, so a density change rebuilds the charts, the grid and both pixel
    // scales.
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Starts at zero and is written only by onKrafiksSizeChanged. Until the first measurement,
    // every height check below falls back to empty charts, a null grid or a scale of 1.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // Rebuilt only when the size or density changes. It is a key of charts, grid, pixelsPerSample
    // and pixelsPerMilliVolt.
    val viewInfo = remember(viewSize, density) {
        SizeAndDensity(widthPx = viewSize.width, heightPx = viewSize.height, density = density)
    }

    // Chart height in millimetres (5 mm per square).
    val chartHeightMillimeters = max(chartVerticalSquares, 1) * 5

    // R-peak point markers are shown on D2 only, and on no lead when R-peaks are hidden.
    val pointMarkersAllowedLeadNames = remember(showRPeaks) {
        // Remembering the set keyed on showRPeaks keeps its identity stable across recompositions,
        // so the charts are not rebuilt unless the toggle actually flips.
        if (showRPeaks) setOf("D2") else emptySet()
    }

    // Every listed value is a key, including the animated colours, so the charts are rebuilt for
    // each animated colour value while a theme or contrast animation runs.
    val charts = remember(
        viewInfo, chartData, speed, gain, chartSamplingFrequency, isZoomAutomatic, chartConfig,
        markersColor, ecgLabelColor, gridColor, gridDivColor, ecgSignalColor, pointMarkersAllowedLeadNames,
        chartHeightMillimeters,
    ) {
        // An empty list, not null, is returned before the view is measured or when there is no
        // data. The view state below always receives a list.
        if (viewInfo.heightPx <= 0 || viewInfo.widthPx <= 0 || chartData.isEmpty()) {
            emptyList()
        } else {
            // Per-waveform grids are switched off here; the single grid built below is handed to
            // the view state instead.
            createOfflineMultiLeadEcgCharts(
                viewInfo = viewInfo,
                selectedEcgChartData = chartData,
                ecgLabelColor = ecgLabelColor,
                ecgSignalColor = ecgSignalColor,
                gridColor = gridColor,
                gridDivColor = gridDivColor,
                ecgSpeed = speed,
                samplingRate = chartSamplingFrequency,
                ecgGain = StandardEcgGain(gain),
                isZoomAutomatic = isZoomAutomatic,
                showLeadsLabel = true,
                chartHeightMillimeters = chartHeightMillimeters,
                markersColor = markersColor,
                gridPerWaveform = false,
                pointMarkersAllowedLeadNames = pointMarkersAllowedLeadNames,
                chartThickness = chartConfig.chartThickness.value,
                pointThickness = chartConfig.pointMarkerThickness.value,
                pointMarkerOpacity = chartConfig.pointMarkerColorOpacity.value,
                lineMarkerThickness = chartConfig.lineMarkerThickness.value,
                lineMarkerOpacity = chartConfig.lineMarkerColorOpacity.value,
                areaMarkerOpacity = chartConfig.areaMarkerColorOpacity.value,
                gridThickness = chartConfig.gridThickness.value,
            )
        }
    }

    // The grid is null until the view has a height. Because viewInfo is a key, it also rebuilds
    // when only the width changes.
    val grid = remember(viewInfo, chartConfig, gridColor, gridDivColor, chartHeightMillimeters) {
        if (viewInfo.heightPx <= 0) null else createGridForAll(
            gridColor = gridColor,
            gridDivColor = gridDivColor,
            viewInfo = viewInfo,
            chartHeightMillimeters = chartHeightMillimeters,
            thickness = chartConfig.gridThickness.value,
        )
    }

    // A new view state is made whenever the charts, background or grid change. The scroll state
    // object is the caller's, so a rebuilt view state keeps the same scroll state instance.
    val chartState = remember(charts, backgroundColor, waveformScrollState, grid) {
        WaveformViewState(
            charts = charts,
            backgroundColor = backgroundColor.toFloat4(),
            grid = grid,
            horizontalScrollState = waveformScrollState,
        )
    }

    // Runs after composition for every new size or new view state, so a freshly built chartState
    // always receives the current viewport dimensions.
    LaunchedEffect(viewSize, chartState) {
        chartState.resizeScroll2(viewSize.width, viewSize.height)
    }

    // Pixels per sample depend on the view height, because the vertical millimetre count fixes
    // the pixel size of a millimetre; time and amplitude share that millimetre.
    val pixelsPerSample = remember(viewInfo, speed, chartSamplingFrequency, chartHeightMillimeters) {
        // The fallback of 1 px per sample keeps every later division by pixelsPerSample finite
        // before the view is measured or when the frequency is not positive.
        if (viewInfo.heightPx <= 0 || chartSamplingFrequency <= 0f) {
            1f
        } else {
            calculatePixelsPerSample(
                heightPx = viewInfo.heightPx,
                chartHeightMillimeters = chartHeightMillimeters,
                ecgSpeed = speed.speedValue,
                samplingRate = chartSamplingFrequency,
            )
        }
    }
    // One millivolt spans gainValue millimetres on the paper scale.
    val pixelsPerMilliVolt = remember(viewInfo, chartHeightMillimeters, gain) {
        // chartHeightMillimeters is at least 5 because the square count is clamped to 1, so this
        // division cannot be by zero. For example, 800 px over 40 mm at gain value 10 gives 200 px
        // per mV.
        if (viewInfo.heightPx <= 0) 1f
        else viewInfo.heightPx / chartHeightMillimeters.toFloat() * gain.gainValue
    }

    // One WaveformApp is kept for the whole lifetime of this composable.
    val app = remember { WaveformApp() }
    val scrollbarAdapter = inpRememberWaveformScrollbarAdapter(waveformScrollState)

    // Visible sample indexes, derived from the scroll state so they follow every scroll.
    val visibleStartIndex by remember(chartData) {
        derivedStateOf {
            // Only the first lead's sample count bounds the range. Empty data reports index 0.
            val first = chartData.firstOrNull() ?: return@derivedStateOf 0
            waveformScrollState.getHorizontalStartVisibleIndex(first.data.data.storage.size)
        }
    }
    val visibleEndIndex by remember(chartData) {
        derivedStateOf {
            val first = chartData.firstOrNull() ?: return@derivedStateOf 0
            // Clamped so the reported end is never negative, for example when the storage is
            // empty.
            waveformScrollState.getHorizontalEndVisibleIndex(first.data.data.storage.size).coerceAtLeast(0)
        }
    }
    // Used by the click handler to ignore taps to the right of the last drawn sample.
    val visibleEndPx by remember { derivedStateOf { waveformScrollState.getVisibleEndPx() } }

    // A tap sets PrimaryClicked and the click effect sets it back to Idle. That reset is what lets
    // the next tap change the key again and relaunch the effect.
    var clickState by remember { mutableStateOf(ClickState.Idle) }
    var clickedOffset by remember { mutableStateOf(Offset.Zero) }

    // Tools: rulers, morphology selection and screenshot
    var selectedTool by remember { mutableStateOf(ParallelTool.MORPHOLOGY_SELECTION) }

    // Morphology selection, in view pixels
    var morphologySelectionDragState by remember { mutableStateOf(DragState.Idle) }
    // The start is always a number, and a null end means there is no selection. Both are view
    // pixels, not chart pixels.
    var morphologySelectionStart by remember { mutableFloatStateOf(0f) }
    // This value is cleared by a scroll. The drag handler checks for that null and cancels the
    // drag.
    var morphologySelectionEnd by remember { mutableStateOf<Float?>(null) }
    // Stays null until the first movement larger than 1 px, and is reset on every new drag start.
    var morphologySelectionDirection by remember { mutableStateOf<DragDirection?>(null) }

    // Ruler
    var rulerDragState by remember { mutableStateOf(DragState.Idle) }
    // The ruler endpoints are view-pixel offsets. The start stays at the press point while the end
    // follows the drag.
    var rulerStart by remember { mutableStateOf(Offset.Zero) }
    var rulerEnd by remember { mutableStateOf(Offset.Zero) }

    // Arrhythmia ruler
    var arrhythmiaRulerDragState by remember { mutableStateOf(DragState.Idle) }
    var arrhythmiaRulerStart by remember { mutableStateOf(Offset.Zero) }
    var arrhythmiaRulerEnd by remember { mutableStateOf(Offset.Zero) }

    // Runs on the first composition too, and after every scroll that moves either bound, so the
    // caller always holds the current visible range.
    LaunchedEffect(visibleStartIndex, visibleEndIndex) {
        onVisibleIndexesChanged(visibleStartIndex, visibleEndIndex)
    }

    // Turn a primary click into an absolute sample index; clicks past the drawn signal are ignored.
    LaunchedEffect(clickState) {
        if (clickState == ClickState.PrimaryClicked) {
            if (clickedOffset.x <= visibleEndPx) {
                // For example, with a tap at x = 120, a scroll position of 2880 and 2 px per
                // sample, (120 + 2880) / 2 gives sample 1500.
                val index = ((clickedOffset.x + waveformScrollState.scrollPosition) / pixelsPerSample).roundToInt()
                onSampleIndexClicked(index)
            }
            clickState = ClickState.Idle
        }
    }

    // Turn a finished morphology selection into a sample range.
    LaunchedEffect(morphologySelectionDragState) {
        // DragStart and Drag need no effect, because the drag handler already updates the pixels
        // directly.
        when (morphologySelectionDragState) {
            DragState.Idle -> {
                // Idle is reached after both DragEnd and DragCancel, so this branch clears the
                // start, the end and the direction.
                morphologySelectionStart = 0f
                morphologySelectionEnd = null
                morphologySelectionDirection = null
            }
            DragState.DragCancel -> {
                // Clearing the end before returning to Idle means DragEnd can never report a
                // cancelled selection.
                morphologySelectionEnd = null
                morphologySelectionDragState = DragState.Idle
            }
            DragState.DragEnd -> {
                val dragEnd = morphologySelectionEnd
                if (dragEnd != null) {
                    // Start and end are view pixels; adding the scroll position makes them
                    // absolute chart pixels before they become sample indexes.
                    val absoluteStart = waveformScrollState.scrollPosition + morphologySelectionStart
                    val absoluteEnd = waveformScrollState.scrollPosition + dragEnd
                    // For example, with scroll 1000, start 100, end 40 and 2 px per sample, the
                    // indexes are 550 and 520. A leftward drag is therefore reported as (520, 550)
                    // after min and max.
                    val indexStart = (absoluteStart / pixelsPerSample).roundToInt()
                    val indexEnd = (absoluteEnd / pixelsPerSample).roundToInt()
                    onSelectSectionForAnalysis(min(indexStart, indexEnd), max(indexStart, indexEnd))
                }
                // Returning to Idle relaunches this effect, and the Idle branch then clears the
                // selection pixels once the range has been handed over.
                morphologySelectionDragState = DragState.Idle
            }
            else -> Unit
        }
    }

    LaunchedEffect(rulerDragState) {
        // The ruler is drawn only while this state is not Idle, so both an end and a cancel hide
        // it at once and zero its endpoints.
        when (rulerDragState) {
            DragState.Idle -> {
                rulerStart = Offset.Zero
                rulerEnd = Offset.Zero
            }
            DragState.DragCancel, DragState.DragEnd -> rulerDragState = DragState.Idle
            else -> Unit
        }
    }

    LaunchedEffect(arrhythmiaRulerDragState) {
        // The arrhythmia ruler is drawn whenever its start and end differ, independent of this
        // state, which is why zeroing the offsets is the only way to hide it.
        when (arrhythmiaRulerDragState) {
            // Only a cancel clears the arrhythmia ruler; after DragEnd the line stays drawn until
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

    // External index navigation: the target sample is centred in the viewport.
    LaunchedEffect(indexToScroll, pixelsPerSample) {
        // A null target means there is no pending request. Because pixelsPerSample is also a key,
        // a request that the caller has not cleared is re-centred whenever the scale changes.
        val idx = indexToScroll ?: return@LaunchedEffect
        val targetPx = (idx * pixelsPerSample).roundToInt()
        // For example, index 5000 at 2 px per sample gives 10000 px, and a 1200 px viewport gives
        // 9400 before clamping. max(…, 0) keeps the range non-empty, because coerceIn throws when
        // its upper bound is below its lower bound.
        val centered = (targetPx - waveformScrollState.viewportSize / 2)
            .coerceIn(0, max(waveformScrollState.max, 0))
        waveformScrollState.scrollTo(centered)
        // Lets the caller clear indexToScroll so the same target is not applied again.
        onScrollToIndexPerformed()
    }

    // A scroll moves the samples under a pixel selection, so the selection is dropped.
    LaunchedEffect(waveformScrollState.scrollPosition) {
        // This also runs on the first composition. The mid-drag null check in onDrag relies on the
        // end becoming null here.
        morphologySelectionStart = 0f
        morphologySelectionEnd = null
    }

    // The labels are resolved during composition because stringResource is composable, and the
    // ruler's plain text lambdas below then reuse them.
    val amplitudeLabel = stringResource(Res.string.amplitude)
    val durationLabel = stringResource(Res.string.duration)

    // This scope is needed by inpKeyboardScroll to launch keyboard-driven scrolls of the same
    // scroll state.
    val scope = rememberCoroutineScope()
    val overscroll = rememberOverscrollEffect()

    Column(
        modifier = modifier.inpKeyboardScroll(waveformScrollState, scope)
    ) {
        // The weight makes the chart take all of the height the bottom menu leaves.
        Box(
            Modifier
                .weight(1f)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // The bottom padding equal to the scrollbar thickness keeps the scrollbar, aligned to
            // the box bottom, from covering the chart.
            EcgAnalysisKrafiksContainer(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = inpLocalScrollbarStyle.current.thickness)
                    .inpScrollable(waveformScrollState, Orientation.Horizontal, overscrollEffect = overscroll)
                    .pointerInput(selectedTool) {
                        // pointerInput is keyed on selectedTool, so switching tools restarts the
                        // gesture handler and drops any drag in progress.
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
                                        // The start and end both begin at the press point, so the
                                        // selection has zero width until the first move.
                                        morphologySelectionStart = offset.x
                                        morphologySelectionEnd = offset.x
                                        morphologySelectionDirection = null
                                        morphologySelectionDragState = DragState.DragStart
                                    }
                                    // The screenshot tool ignores chart drags; its strip handles
                                    // dragging inside its own canvas in extraContent.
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
                            onDrag = { dragAmount ->
                                when (selectedTool) {
                                    ParallelTool.RULER -> {
                                        // Drag deltas accumulate onto the end point, so the ruler
                                        // spans from the press point to the current pointer
                                        // position.
                                        rulerEnd += dragAmount
                                        rulerDragState = DragState.Drag
                                    }
                                    ParallelTool.ARRHYTHMIA_RULER -> {
                                        arrhythmiaRulerEnd += dragAmount
                                        arrhythmiaRulerDragState = DragState.Drag
                                    }
                                    ParallelTool.MORPHOLOGY_SELECTION -> {
                                        val currentEnd = morphologySelectionEnd
                                        if (currentEnd == null) {
                                            // The end was cleared mid-drag (by a scroll).
                                            morphologySelectionDragState = DragState.DragCancel
                                        } else {
                                            // For example, with a start of 200 a first move of -3
                                            // gives delta -3 and fixes LEFT. If the pointer later
                                            // reaches 203, delta +3 is positive and the selection
                                            // cancels. Moves within ±1 px leave the direction null
                                            // and never cancel.
                                            val selectionEnd = currentEnd + dragAmount.x
                                            val delta = selectionEnd - morphologySelectionStart
                                            // The first clear movement (beyond ±1 px) fixes the direction.
                                            if (morphologySelectionDirection == null) {
                                                morphologySelectionDirection = when {
                                                    delta < -1f -> DragDirection.LEFT
                                                    delta > 1f -> DragDirection.RIGHT
                                                    else -> null
                                                }
                                            }
                                            // Crossing back over the start point cancels the selection.
                                            val shouldCancel = when (morphologySelectionDirection) {
                                                DragDirection.RIGHT -> delta < 0f
                                                DragDirection.LEFT -> delta > 0f
                                                null -> false
                                            }
                                            if (shouldCancel) {
                                                // The cancel effect nulls the end and then returns
                                                // to Idle, which also resets the start and the
                                                // direction.
                                                morphologySelectionDragState = DragState.DragCancel
                                            } else {
                                                // The end is stored only while the drag stays on its
                                                // chosen side of the start.
                                                morphologySelectionEnd = selectionEnd
                                                morphologySelectionDragState = DragState.Drag
                                            }
                                        }
                                    }
                                    ParallelTool.SCREENSHOT_SELECTION -> Unit
                                }
                            },
                        )
                    },
                waveformApp = app,
                chartState = chartState,
                currentModule = EcgAnalysisModules.PARALLEL,
                showFps = showFps,
                findIndexByOffset = { offset ->
                    ((offset.x + waveformScrollState.scrollPosition) / pixelsPerSample).roundToInt()
                },
                onKrafiksSizeChanged = { viewSize = it },
                onIndexForModuleSelected = onScrollToIndexOnModuleRequest,
                onTap = { offset ->
                    when (selectedTool) {
                        // A tap while the arrhythmia ruler is active clears that ruler.
                        ParallelTool.ARRHYTHMIA_RULER -> arrhythmiaRulerDragState = DragState.DragCancel
                        ParallelTool.MORPHOLOGY_SELECTION -> {
                            clickedOffset = offset
                            clickState = ClickState.PrimaryClicked
                        }
                        else -> Unit
                    }
                },
                extraContent = {
                    when (selectedTool) {
                        // The overlay is composed for the whole time this tool is active and
                        // receives the raw pixel selection together with the caller's selection
                        // bounds.
                        ParallelTool.MORPHOLOGY_SELECTION -> MorphologySelectionOverlay(
                            selectionStart = morphologySelectionStart,
                            selectionEnd = morphologySelectionEnd,
                            pixelsPerSample = pixelsPerSample,
                            chartSamplingFrequency = chartSamplingFrequency,
                            overlayWidth = with(density) { viewSize.width.toDp() },
                            selectionBounds = selectionBounds,
                        )
                        // Shown only during a live drag. The Idle reset zeroes the endpoints right
                        // after it disappears.
                        ParallelTool.RULER -> if (rulerDragState != DragState.Idle) {
                            RulerView(
                                start = rulerStart,
                                end = rulerEnd,
                                modifier = Modifier.fillMaxSize(),
                                xAxisText = { x -> formatRulerDuration(x, pixelsPerSample, chartSamplingFrequency) },
                                yAxisText = { y -> formatRulerAmplitude(y, pixelsPerMilliVolt) },
                                popupText = { size ->
                                    "$durationLabel: ${formatRulerDuration(size.width, pixelsPerSample, chartSamplingFrequency)}\n" +
                                        "$amplitudeLabel: ${formatRulerAmplitude(size.height, pixelsPerMilliVolt)}"
                                },
                            )
                        }
                        // Equal endpoints mean nothing is drawn; a cancel zeroes both to reach
                        // that state.
                        ParallelTool.ARRHYTHMIA_RULER -> if (arrhythmiaRulerStart != arrhythmiaRulerEnd) {
                            ParallelArrhythmiaRulerView(
                                start = arrhythmiaRulerStart,
                                end = arrhythmiaRulerEnd,
                                height = viewSize.height.toFloat(),
                                pixelsPerSample = pixelsPerSample,
                                samplingFrequency = chartSamplingFrequency,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // The preview gets the first visible sample index so it can turn its own
                        // pixel offset into absolute samples. It also gets the first lead's size,
                        // or 0 when there is no data, as the upper cap.
                        ParallelTool.SCREENSHOT_SELECTION -> ParallelScreenshotSizePreviewView(
                            modifier = Modifier.fillMaxSize(),
                            speed = speed.speedValue.toFloat(),
                            samplingFrequency = chartSamplingFrequency,
                            pixelsPerSample = pixelsPerSample,
                            chartDataSize = chartData.firstOrNull()?.data?.data?.storage?.size ?: 0,
                            scrollStartIndex = (waveformScrollState.scrollPosition / pixelsPerSample).roundToInt(),
                            onAttachScreenshotToReport = onAttachScreenshotToReport,
                        )
                    }
                    CurrentHeartRateTextView(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(8.dp),
                        currentHeartRateState = currentChartHeartRate,
                    )
                },
            )

            // Drawn inside the padding reserved below the chart and driven by the same scroll
            // state through its adapter.
            InpScrollbarView(
                scrollbarAdapter,
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                isVertical = false,
            )
        }

        // The menu holds no state. Tool changes come back through onToolSelected below.
        ParallelInferiorMenu(
            modifier = Modifier.fillMaxWidth(),
            ecgGain = gain,
            ecgSpeed = speed,
            selectedLeads = selectedLeads,
            ecgDataType = ecgDataType,
            selectedTool = selectedTool,
            showRPeaks = showRPeaks,
            onShowRPeaksToggle = { onShowRPeaksChanged(!showRPeaks) },
            onSelectedLeadsChanged = onSelectedLeadsChanged,
            onEcgGainSelected = onEcgGainChanged,
            onEcgSpeedSelected = onEcgSpeedChanged,
            onToolSelected = { newTool ->
                selectedTool = newTool
                arrhythmiaRulerDragState = DragState.DragCancel
                rulerDragState = DragState.DragCancel
                morphologySelectionDragState = DragState.DragCancel
            },
        )
    }
}

// Horizontal pixel distance as a duration in milliseconds (sign dropped).
private fun formatRulerDuration(x: Float, pixelsPerSample: Float, samplingFrequency: Float): String {
    // Either scale being non-positive yields a dash instead of dividing by zero.
    if (pixelsPerSample <= 0f || samplingFrequency <= 0f) return "-"
    // For example, -100 px at 2 px per sample and 500 Hz gives 50 samples, which is 100 ms after
    // abs.
    val millis = abs(x / pixelsPerSample * 1000f / samplingFrequency)
    return "${millis.roundToInt()} ms"
}

// Vertical pixel distance as millivolts; screen y grows downward, so the sign is flipped.
private fun formatRulerAmplitude(y: Float, pixelsPerMilliVolt: Float): String {
    // A non-positive scale yields a dash.
    if (pixelsPerMilliVolt <= 0f) return "-"
    // For example, a drag of 200 px upward (y = -200) at 200 px per mV gives 1 before the value is
    // formatted by toString(2).
    return "${(-y / pixelsPerMilliVolt).toString(2)} mV"
}

/**
 * Draggable strip marking the part of the chart that fits on one report page, with a button to
 * attach that part and buttons choosing the page orientation.
 */
@Composable
internal fun ParallelScreenshotSizePreviewView(
    modifier: Modifier = Modifier,
    speed: Float,
    samplingFrequency: Float,
    pixelsPerSample: Float,
    chartDataSize: Int,
    scrollStartIndex: Int = 0,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
) {
    // The left edge of the strip in canvas pixels. It is set by the centring effect and by drags.
    var offsetX by remember { mutableFloatStateOf(0f) }
    // Written from inside the draw block, so the first drawn frame supplies the size that the
    // centring effect and the drag clamp use.
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    // Each new preview starts in landscape. Switching orientation changes the samples per lane and
    // so the strip width.
    var screenshotOrientation by remember { mutableStateOf(PageOrientation.LANDSCAPE) }
    // Samples that fit on one report lane at the chosen orientation.
    val totalSamples = remember(speed, samplingFrequency, screenshotOrientation) {
        getEcgReportPdfWaveformChartLaneSamplesSize(speed, samplingFrequency, screenshotOrientation)
    }
    // Strip width in canvas pixels.
    val totalPixels = pixelsPerSample * totalSamples
    var buttonSize by remember { mutableStateOf(IntSize.Zero) }

    // Re-centres the strip whenever the canvas or the strip size changes.
    LaunchedEffect(canvasSize, totalPixels) {
        // For example, a 1200 px canvas with an 800 px strip gives offset 200. A strip wider than
        // the canvas is pinned at 0 and overflows to the right. The effect also re-centres after
        // an orientation change, because that changes totalPixels.
        offsetX = max((canvasSize.width / 2) - (totalPixels / 2), 0f)
    }
    val unfocusedColor = Color.DarkGray.copy(alpha = 0.5f)
    val focusedColor = MaterialTheme.colorScheme.primary
    Box(modifier = modifier) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerInput(totalPixels) {
                    // Keeps the strip within 0..(width - totalPixels).
                    onDragPrimary(onDrag = { dragAmount ->
                        val maxOffset = max(canvasSize.width - totalPixels, 0f)
                        offsetX = (offsetX + dragAmount.x).coerceIn(0f, maxOffset)
                    })
                },
        ) {
            canvasSize = size
            // The area left of the strip is dimmed, the strip itself gets a 2 px outline, and the
            // area right of it is dimmed.
            drawRect(
                color = unfocusedColor,
                topLeft = Offset(0f, 0f),
                size = Size(offsetX, size.height),
            )
            drawRect(
                topLeft = Offset(offsetX, 0f),
                size = Size(totalPixels, size.height),
                style = Stroke(width = 2f),
                color = focusedColor,
            )
            drawRect(
                color = unfocusedColor,
                topLeft = Offset(offsetX + totalPixels, 0f),
                size = Size(max(size.width - totalPixels - offsetX, 0f), size.height),
            )
        }
        Row(
            modifier = Modifier
                .onPlaced { coordinates -> buttonSize = coordinates.size }
                .offset {
                    IntOffset(
                        x = offsetX.roundToInt() + (totalPixels / 2).roundToInt() - buttonSize.width / 2,
                        y = canvasSize.height.roundToInt() - buttonSize.height - 8,
                    )
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The strip position becomes an inclusive absolute sample range, capped at the data size.
            DefaultButton(
                onClick = {
                    val from = scrollStartIndex + (offsetX / pixelsPerSample).roundToInt()
                    val to = minOf(from + totalSamples, chartDataSize)
                    onAttachScreenshotToReport(IntRange(from, to - 1), screenshotOrientation)
                },
                text = stringResource(Res.string.attach_to_report),
                iconImageVector = Icons.Default.PostAdd,
            )
            // Picking an orientation changes totalSamples, which triggers the centring effect and
            // re-centres the strip.
            OrientationButton(
                text = stringResource(Res.string.vertical_text),
                selected = screenshotOrientation == PageOrientation.PORTRAIT,
                onClick = { screenshotOrientation = PageOrientation.PORTRAIT },
            )
            OrientationButton(
                text = stringResource(Res.string.horizontal_text),
                selected = screenshotOrientation == PageOrientation.LANDSCAPE,
                onClick = { screenshotOrientation = PageOrientation.LANDSCAPE },
            )
        }
    }
}

/**
 * Shows the selected choice by filling a rounded primaryContainer background behind the text
 * button; an unselected choice has a transparent background.
 */
@Composable
private fun OrientationButton(text: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.background(
            if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
            RoundedCornerShape(8.dp),
        ),
    ) {
        Text(text)
    }
}

/**
 * Bottom menu of the parallel view: tool buttons, gain and speed selectors, the lead selector and
 * the R-peak toggle. The caller owns all state; changes go out through the callbacks.
 */
@Composable
fun ParallelInferiorMenu(
    modifier: Modifier = Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    selectedLeads: Set<EcgLead>,
    ecgDataType: EcgDataType?,
    selectedTool: ParallelTool,
    showRPeaks: Boolean,
    onShowRPeaksToggle: () -> Unit,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onToolSelected: (ParallelTool) -> Unit,
) {
    // Only the top corners are rounded, so the card sits flush against the bottom edge.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
    ) {
        BoxWithConstraints {
            // Titles under the tool icons only when there is room for them.
            val compactMode = maxWidth < 900.dp
            // Compact mode makes the tool buttons 48 dp squares. Otherwise only the height is
            // fixed at 65 dp and the content sets the width.
            val itemsModifier = if (compactMode) Modifier.size(48.dp) else Modifier.height(65.dp)
            // SpaceBetween pushes the tool buttons to the left end and the selectors to the right
            // end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 65.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each tool button only reports its tool. The parent stores the choice and
                    // cancels every drag in progress.
                    ParallelToolButton(
                        modifier = itemsModifier,
                        title = stringResource(Res.string.morphology),
                        description = stringResource(Res.string.analysis_mode),
                        selected = selectedTool == ParallelTool.MORPHOLOGY_SELECTION,
                        showTitle = !compactMode,
                        icon = Icons.Default.BubbleChart,
                        onClick = { onToolSelected(ParallelTool.MORPHOLOGY_SELECTION) },
                    )
                    ParallelToolButton(
                        modifier = itemsModifier,
                        title = stringResource(Res.string.ruler),
                        description = stringResource(Res.string.ruler_mode),
                        selected = selectedTool == ParallelTool.RULER,
                        showTitle = !compactMode,
                        icon = Icons.Outlined.PhotoSizeSelectSmall,
                        onClick = { onToolSelected(ParallelTool.RULER) },
                    )
                    ParallelToolButton(
                        modifier = itemsModifier,
                        title = stringResource(Res.string.arrhythmia),
                        description = stringResource(Res.string.arrhythmia_ruler_mode),
                        selected = selectedTool == ParallelTool.ARRHYTHMIA_RULER,
                        showTitle = !compactMode,
                        icon = Icons.Outlined.LinearScale,
                        onClick = { onToolSelected(ParallelTool.ARRHYTHMIA_RULER) },
                    )
                    ParallelToolButton(
                        modifier = itemsModifier,
                        title = stringResource(Res.string.screenshot),
                        description = stringResource(Res.string.screenshot_mode),
                        selected = selectedTool == ParallelTool.SCREENSHOT_SELECTION,
                        showTitle = !compactMode,
                        icon = Icons.Default.CropFree,
                        onClick = { onToolSelected(ParallelTool.SCREENSHOT_SELECTION) },
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        // Gain and speed are stacked, right-aligned, to the left of the lead
                        // selector.
                        EcgGainSelectorView(
                            selectedGain = ecgGain,
                            onGainSelected = onEcgGainSelected,
                        )
                        EcgSpeedSelectorView(
                            selectedSpeed = ecgSpeed,
                            onSpeedSelected = onEcgSpeedSelected,
                        )
                    }
                    // The lead selector is shown once the record's data type is known.
                    AnimatedVisibility(visible = ecgDataType != null) {
                        // AnimatedVisibility keeps composing its content while the exit animation
                        // runs, so ecgDataType can already be null here. This check avoids passing
                        // null into the selector.
                        if (ecgDataType != null) {
                            VisibleLeadsSelectorView(
                                modifier = Modifier.padding(horizontal = 8.dp),
                                ecgDataType = ecgDataType,
                                selectedEcgLeads = selectedLeads,
                                onSelectedLeadsChanged = onSelectedLeadsChanged,
                            )
                        }
                    }
                    // The tooltip describes what a click does: hide while shown, show while hidden.
                    InpTooltipView(
                        contentDescription = if (showRPeaks) stringResource(Res.string.parallel_hide_r_peaks)
                        else stringResource(Res.string.parallel_show_r_peaks),
                    ) {
                        // The "R" card is drawn as selected while R-peaks are shown, and each
                        // press asks the parent to flip the flag.
                        LeadsSelectorItemView(
                            modifier = Modifier.width(48.dp).height(40.dp),
                            selected = showRPeaks,
                            cardName = "R",
                            onCardSelected = onShowRPeaksToggle,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps AnalysisBarButton so each tool passes the same description to both the button and its
 * icon. The icon takes its tint from the colour that AnalysisBarButton passes into the icon
 * lambda.
 */
@Composable
private fun ParallelToolButton(
    modifier: Modifier,
    title: String,
    description: String,
    selected: Boolean,
    showTitle: Boolean,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
) {
    AnalysisBarButton(
        modifier = modifier,
        title = title,
        contentDescription = description,
        isSelected = selected,
        showTitle = showTitle,
        icon = { color ->
            Icon(
                imageVector = icon,
                contentDescription = description,
                tint = color,
            )
        },
        onClick = onClick,
    )
}
