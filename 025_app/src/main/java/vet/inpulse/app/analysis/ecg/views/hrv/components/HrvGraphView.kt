/*
 * Builds the HRV analysis screen: an ECG waveform chart with speed, lead, gain and edit controls,
 * a heart-rate-over-time chart below it, and an extended FAB with heart rate values and actions.
 * HrvGraphView keeps the UI state both charts share and passes it through hrvGraphViewLambda10
 * into HrvGraphViewContent. That shared state includes the pixels-per-sample value the ECG chart
 * reports and the waveform scroll state both charts scroll. In edit mode, taps on the ECG chart
 * become R index requests. Taps on the HRV chart scroll the ECG chart to that beat, and drags on
 * it become region requests of at least 1000 samples. Gestures only write an offset and a click or
 * drag state, and LaunchedEffects then consume that state and set it back to Idle.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.hrv.ExportHrvDataState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import com.github.ajalt.colormath.model.HSV
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.getHorizontalEndVisibleIndex
import vet.inpulse.app.shared.utils.getHorizontalStartVisibleIndex
import vet.inpulse.app.shared.utils.getVisibleEndPx
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.app_ecg_legend
import zalnenex.app.generated.resources.selection_is_too_small
import io.github.koalaplot.core.ChartLayout
import io.github.koalaplot.core.legend.LegendLocation
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.xygraph.DefaultPoint
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import io.github.koalaplot.core.xygraph.XYGraph
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.LocalSnackbarHostState
import vet.inpulse.app.shared.utils.analysis.ecg.ListIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.analysis.ecg.toAbsolutIndex
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.math.length
import vet.inpulse.shared.utils.toBpm
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraphScope
import kotlin.ranges.coerceIn
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import zalnenex.app.generated.resources.edit_enabled
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.analysis.ecg.views.shared.EcgLeadSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.shared.views.VerticalSlider
import vet.inpulse.app.shared.views.inpKeyboardScroll
import androidx.compose.animation.AnimatedContent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import vet.inpulse.app.CustomEcgGain
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.DriveFolderUpload
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Rect
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import zalnenex.app.generated.resources.export_hrv_data
import zalnenex.app.generated.resources.exporting_hrv_data
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.util.HoverableElementAreaScope
import vet.inpulse.app.shared.utils.toHoursMinutesSecondsString
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.theme.EcgAnalysisColors
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import io.github.koalaplot.core.line.AreaBaseline
import io.github.koalaplot.core.line.AreaPlot
import io.github.koalaplot.core.style.AreaStyle
import kotlin.math.abs
import vet.inpulse.app.shared.utils.analysis.ecg.convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes
import vet.inpulse.app.shared.views.HoverSurface
import io.github.koalaplot.core.xygraph.HorizontalLineAnnotation
import androidx.compose.material.icons.filled.Download
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.materials.ExperimentalHazeMaterialsApi
import zalnenex.app.generated.resources.cardiac_frequency_text
import zalnenex.app.generated.resources.heart_rate_variability
import zalnenex.app.generated.resources.milliseconds
import zalnenex.app.generated.resources.minutes
import zalnenex.app.generated.resources.seconds
import zalnenex.app.generated.resources.time_text
import kotlin.ranges.IntRange
import vet.inpulse.app.shared.views.TextButtonWithStatusView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.hoverable
import androidx.compose.material.icons.filled.Deselect
import zalnenex.app.generated.resources.detect_r_peaks
import zalnenex.app.generated.resources.remove_selection
import zalnenex.app.generated.resources.reset_hr
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Troubleshoot
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import zalnenex.app.generated.resources.clear_hrv_graph_selection
import vet.inpulse.app.analysis.ecg.views.morphology.components.ElevatedCardToShowResults
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.app.utils.customHoverIcon

/**
 * Takes all analysis data from the caller and reports every user action through a callback. What
 * it remembers itself is UI-local state created here and handed down. Because it lives above the
 * AnimatedContent that switches layouts, it survives a change between compact and wide mode.
 */
@Composable
fun HrvGraphView(
	modifier: Modifier = Modifier,
	speed: EcgSpeed,
	gain: EcgGain,
	chartSelectedLead: EcgLead,
	calculusLead: EcgLead,
	analysisInterval: EcgHrvAnalysisInterval,
	hrvData: List<List<HrvPoint>>,
	maxHeartRate: Int,
	meanHeartRate: Int,
	minHeartRate: Int,
	chartConfig: ChartSettingsData,
	leadItems: Set<EcgLead>,
	currentHeartRateState: Int?,
	ecgChartData: OfflineEcgChartData?,
	waveformsInfos: AnalysisWaveformsInfos,
	waveformScrollState: WaveformScrollState,
	indexToScroll: Int?,
	ecgChartVisibleIndexes: IntRange,
	editMode: Boolean,
	exportHrvDataState: ExportHrvDataState?,
	showFps: Boolean,
	onEditModeChanged: (Boolean) -> Unit,
	onSelectRegionRequest: (IntRange?) -> Unit,
	onDetectRPeaksRequest: () -> Unit,
	onEcgChartVisibleIndexesChanged: (IntRange) -> Unit,
	onUpdateRIndexRequest: (rIndex: Int) -> Unit,
	onEcgSpeedChanged: (EcgSpeed) -> Unit,
	onEcgSelectedLeadChanged: (EcgLead) -> Unit,
	onScrollToIndexOnModuleRequest: (sampleIndex: Int, ecgAnalysisModule: EcgAnalysisModules) -> Unit,
	onScrollToIndexPerformed: () -> Unit,
	onMaxHeartRateChanged: (Int) -> Unit,
	onMeanHeartRateChanged: (Int) -> Unit,
	onMinHeartRateChanged: (Int) -> Unit,
	onResetHeartRatesRequested: () -> Unit,
	onExportHrvDataRequested: () -> Unit,
) {
	// One interaction source is shared by the reset, detect and clear items of the FAB. A hover
	// recorded on it therefore sets isSelectRegionHovered, and the color below, for all three
	// items together.
	val interactionSelectRegionIcon = remember { MutableInteractionSource() }
	val isSelectRegionHovered by interactionSelectRegionIcon.collectIsHoveredAsState()
	// While hovered, the FAB item icons and labels take inversePrimary; otherwise they take
	// onPrimary, the same color the FAB uses for its own content.
	val hoverSelectRegionIconColor = if (isSelectRegionHovered) {
		MaterialTheme.colorScheme.inversePrimary
	} else {
		MaterialTheme.colorScheme.onPrimary
	}
	// Scope for the scroll jumps launched from the HRV chart's click callback and for the keyboard
	// scrolling installed on the content column.
	val scope = rememberCoroutineScope()
	// Starts at 0 and is overwritten each time the ECG chart reports its pixels per sample. A
	// scroll jump requested before the first report multiplies by 0 and scrolls to offset 0.
	val pixelsPerSample = remember { mutableStateOf(0f) }
	// These transitions are passed to every FAB label and to the clear item, so they all appear
	// and disappear the same way.
	val enter: EnterTransition = fadeIn() + expandHorizontally()
	val exit: ExitTransition = fadeOut() + shrinkHorizontally()
	// Vertical scroll of the whole content column, used only in compact mode. The adapter drives
	// the vertical scrollbar drawn at the right edge in that mode.
	val scrollState = rememberScrollState()
	val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)

	// Selectors
	val selectorsColor = animateColorAsState(
		MaterialTheme.colorScheme.primary
	)

	// Like the selector color above, this is animated, so a theme change fades the selectors
	// instead of switching them at once. Both are handed down as State and read only inside the
	// selectors.
	val selectorsBackgroundColor = animateColorAsState(
		MaterialTheme.colorScheme.surface
	)
	// Keyed on gain: when the caller's gain changes, the local slider value restarts from that
	// gain's value. Slider moves after that change only this state and never reach the caller.
	val customEcgGain = remember(gain) { mutableFloatStateOf(gain.gainValue.toFloat()) }


	// BoxWithConstraints exposes maxWidth and maxHeight. These decide compact mode and whether the
	// FAB items show their text labels.
	BoxWithConstraints(modifier = modifier) {

		hrvGraphViewLambda10(
			rememberAdapterScroll = rememberAdapterScroll,
			waveformScrollState = waveformScrollState,
			scope = scope,
			scrollState = scrollState,
			analysisInterval = analysisInterval,
			chartConfig = chartConfig,
			calculusLead = calculusLead,
			hrvData = hrvData,
			minHeartRate = minHeartRate,
			meanHeartRate = meanHeartRate,
			maxHeartRate = maxHeartRate,
			editMode = editMode,
			waveformsInfos = waveformsInfos,
			ecgChartVisibleIndexes = ecgChartVisibleIndexes,
			exportHrvDataState = exportHrvDataState,
			onSelectRegionRequest = onSelectRegionRequest,
			onMinHeartRateChanged = onMinHeartRateChanged,
			onMeanHeartRateChanged = onMeanHeartRateChanged,
			onMaxHeartRateChanged = onMaxHeartRateChanged,
			onExportHrvDataRequested = onExportHrvDataRequested,
			enter = enter,
			exit = exit,
			interactionSelectRegionIcon = interactionSelectRegionIcon,
			onDetectRPeaksRequest = onDetectRPeaksRequest,
			onResetHeartRatesRequested = onResetHeartRatesRequested,
			hoverSelectRegionIconColor = hoverSelectRegionIconColor,
			customEcgGain = customEcgGain,
			ecgChartData = ecgChartData,
			speed = speed,
			currentHeartRateState = currentHeartRateState,
			indexToScroll = indexToScroll,
			showFps = showFps,
			onUpdateRIndexRequest = onUpdateRIndexRequest,
			onEcgChartVisibleIndexesChanged = onEcgChartVisibleIndexesChanged,
			onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
			onScrollToIndexPerformed = onScrollToIndexPerformed,
			pixelsPerSample = pixelsPerSample,
			onEcgSpeedChanged = onEcgSpeedChanged,
			chartSelectedLead = chartSelectedLead,
			leadItems = leadItems,
			onEcgSelectedLeadChanged = onEcgSelectedLeadChanged,
			selectorsColor = selectorsColor,
			selectorsBackgroundColor = selectorsBackgroundColor,
			onEditModeChanged = onEditModeChanged,
			isSelectRegionHovered = isSelectRegionHovered,
		)
	}
}

/**
 * Draws the down-sampled ECG of one lead in a horizontally scrolling waveform chart. The measured
 * size, colors and settings build the chart list, and the list, the background and the scroll
 * state build the view state. From that state come the visible index range and the pixels per
 * sample, both reported upward. Taps become R index requests while editRPeaks is true. A non-null
 * indexToScroll centres and highlights that sample.
 */
@Composable
fun HrvEcgChartView(
    modifier: Modifier = Modifier,
    chartData: OfflineEcgChartData?,
    chartConfig: ChartSettingsData,
    customGainValue: Float,
    ecgSpeed: EcgSpeed,
    waveformsInfos: AnalysisWaveformsInfos,
    currentHeartRateState: Int?,
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    editRPeaks: Boolean,
    showFps: Boolean,
    selectionAbsoluteIndexes: IntRange?,
    onUpdateRIndexRequest: (Int) -> Unit,
    onVisibleDownSampledAbsoluteIndexesChanged: (IntRange) -> Unit,
    onPixelsPerSampleChanged: (Float) -> Unit,
    onScrollToIndexOnModuleRequest: (index: Int, module: EcgAnalysisModules) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
) {
    val isDarkTheme = LocalIsDarkTheme.current
    // The contrast setting pulls the background towards this extreme: black in dark theme, white
    // in light theme.
    val backColorMax = if (isDarkTheme) Color.Black else Color.White
    // Example: backgroundContrast 0 keeps the theme background, 0.5 lands halfway to black or
    // white, and 1 reaches it. Each change is animated.
    val backgroundColor: State<Color> =
        animateColorAsState(
            targetValue = lerp(
                start = MaterialTheme.colorScheme.background,
                stop = backColorMax,
                fraction = chartConfig.backgroundContrast.value,
            )
        )
    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
    val ecgLabelColor: State<Color> = animateColorAsState(targetValue = MaterialTheme.colorScheme.onSurface)

    // In dark theme the grid contrast is inverted, so minor 0.8 gives brightness 0.8 on the light
    // theme and 0.2 on the dark one. The key includes the whole settings object, so any settings
    // change recomputes it. The major value below is handled the same way.
    val gridMinorValue = remember(key1 = isDarkTheme, key2 = chartConfig) {
        derivedStateOf {
            if (isDarkTheme) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor
        }
    }
    val gridMajorValue = remember(key1 = isDarkTheme, key2 = chartConfig) {
        derivedStateOf {
            if (isDarkTheme) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major
        }
    }

    // Hue and saturation are 0, so the grid is grey and the derived contrast value is its
    // brightness. The division lines below use the major value in the same way.
    val gridColor: State<Color> = animateColorAsState(
        targetValue = HSV(0f, 0f, gridMinorValue.value, 1f).toColor()
    )
    val gridDivColor: State<Color> = animateColorAsState(
        targetValue = HSV(0f, 0f, gridMajorValue.value, 1f).toColor()
    )
    val markersColor = animateColorAsState(targetValue = MaterialTheme.colorScheme.primary)

    // Chart height in millimetres: 11 squares of 5 mm give 55 mm. The same value builds the charts
    // and computes pixels per sample, so the drawing and the index mapping agree.
    val verticalSquares = 11
    val verticalMillimeters = verticalSquares * 5

    val density = key(LocalDensity.current) { LocalDensity.current }
    // Starts at 0 by 0 pixels, so buildChart returns an empty list until the container reports its
    // size through onChartSizeChanged.
    val viewInfo = remember {
        mutableStateOf(
            SizeAndDensity(
                widthPx = 0,
                heightPx = 0,
                density = density,
            )
        )
    }

    /** Setup chart data */
    val chart = remember(
        readViewInfo(viewInfo),
        chartData,
        customGainValue,
        ecgSpeed,
        waveformsInfos,
        chartConfig,
        readMarkersColor(markersColor),
        ecgSignalColor,
        readEcgLabelColor(ecgLabelColor),
        readGridColor(gridColor),
        readGridDivColor(gridDivColor),
    ) {
        // The remember keys read the view size and every animated color during composition, so a
        // change in any of them creates a new derived state. A color animation therefore rebuilds
        // the charts on each frame it changes.
        derivedStateOf {
            buildChart(
                chartData = chartData,
                customGainValue = customGainValue,
                waveformsInfos = waveformsInfos,
                chartConfig = chartConfig,
                ecgSignalColor = ecgSignalColor,
                ecgSpeed = ecgSpeed,
                verticalMillimeters = verticalMillimeters,
                viewInfo = viewInfo,
                ecgLabelColor = ecgLabelColor,
                gridColor = gridColor,
                gridDivColor = gridDivColor,
                markersColor = markersColor,
            )
        }
    }

    /** Rebuilt whenever the chart, the background color or the scroll state changes */
    val chartState = remember(
        key1 = readChart(chart),
        key2 = readBackgroundColor(backgroundColor),
        key3 = waveformScrollState,
    ) {
        derivedStateOf { buildChartState(waveformScrollState, chart, backgroundColor) }
    }

    // Triggers resizeScroll2 whenever the view dimensions or the chart change
    LaunchedEffect(key1 = readViewInfo(viewInfo), key2 = readChart(chart)) {
        // Runs after the view size or the chart list changes, and hands the current pixel width
        // and height to resizeScroll2 on the current view state. The chart list is a key because
        // the view state is rebuilt from it.
        readChartState(chartState).resizeScroll2(viewInfo.value.widthPx, viewInfo.value.heightPx)
    }

    // Remembered without keys, so one WaveformApp lives as long as this chart stays in
    // composition.
    val app = remember { WaveformApp() }

    // Horizontal scrollbar adapter over the same waveform scroll state the chart scrolls. The
    // scrollbar is drawn along the bottom.
    val rememberAdapterScroll = inpRememberWaveformScrollbarAdapter(waveformScrollState)

    // region Metrics
    val visibleFirstDownSampledAbsoluteIndex = remember(key1 = chartData, key2 = readChartState(chartState)) {
        // Down-sampled index of the first visible sample. It is 0 when the view state has no
        // horizontal scroll state, and dataMaxSize falls to 0 when there is no chart data. The
        // last index below is derived the same way.
        derivedStateOf {
            val dataMaxSize = chartData?.data?.data?.maxSize ?: 0
            val horizontalScrollState = readChartState(chartState).horizontalScrollState
            if (horizontalScrollState != null) {
                horizontalScrollState.getHorizontalStartVisibleIndex(
                    dataMaxSize = dataMaxSize,
                )
            } else {
                0
            }
        }
    }

    val visibleLastDownSampledAbsoluteIndex = remember(key1 = chartData, key2 = readChartState(chartState)) {
        // Down-sampled index of the last visible sample, with the same fallbacks of 0 for no
        // scroll state or no data.
        derivedStateOf {
            val dataMaxSize = chartData?.data?.data?.maxSize ?: 0
            val horizontalScrollState = readChartState(chartState).horizontalScrollState
            if (horizontalScrollState != null) {
                horizontalScrollState.getHorizontalEndVisibleIndex(
                    dataMaxSize = dataMaxSize,
                )
            } else {
                0
            }
        }
    }

    // Keyed on both ends, so a scroll that moves either end reports the new range once. With no
    // chart data both ends are 0 and the range 0..0 is reported.
    LaunchedEffect(
        key1 = readFirstIndex(visibleFirstDownSampledAbsoluteIndex),
        key2 = readLastIndex(visibleLastDownSampledAbsoluteIndex),
    ) {
        onVisibleDownSampledAbsoluteIndexesChanged(
            readFirstIndex(visibleFirstDownSampledAbsoluteIndex)..readLastIndex(visibleLastDownSampledAbsoluteIndex)
        )
    }

    val pixelsPerSample = remember(
        key1 = readViewInfo(viewInfo),
        key2 = ecgSpeed,
        key3 = waveformsInfos,
    ) {
        // Falls back to 1 pixel per sample until a height is measured. After that it depends on
        // the height, the 55 mm chart height, the paper speed and the chart sampling frequency.
        derivedStateOf {
            buildPixelsPerSample(verticalMillimeters, ecgSpeed, waveformsInfos, viewInfo)
        }
    }

    // Where the selection starts in down-sampled samples; with no selection, index 0 is converted.
    // Tap mapping adds this value to the sample under the finger.
    val selectionFirstDownSampledIndex = remember(key1 = selectionAbsoluteIndexes, key2 = waveformsInfos) {
        derivedStateOf {
            convertOriginalAbsoluteIndexToDownSampledIndex(
                originalAbsoluteIndex = selectionAbsoluteIndexes?.first ?: 0,
                waveformsInfos = waveformsInfos,
            )
        }
    }

    // Pixel x where the waveform ends on screen. Taps to its right map to no index, and the scroll
    // highlight box is this wide.
    val visibleEndPx = remember(key1 = readChartState(chartState)) {
        derivedStateOf {
            readChartState(chartState).horizontalScrollState?.getVisibleEndPx() ?: 0f
        }
    }

    // Sends each new pixels-per-sample value to the caller, which keeps it for the HRV chart's
    // scroll jumps.
    LaunchedEffect(key1 = readPixelsPerSample(pixelsPerSample)) {
        onPixelsPerSampleChanged(readPixelsPerSample(pixelsPerSample))
    }
    // endregion Metrics

    val clickState = remember { mutableStateOf(ClickState.Idle) }
    // A tap stores its offset here and then raises clickState. The edit effect below consumes
    // both.
    val clickedOffset = remember { mutableStateOf(Offset.Zero) }

    // While editing R peaks, a primary click is turned into the nearest down-sampled index
    LaunchedEffect(key1 = readClickState(clickState), key2 = editRPeaks) {
        if (editRPeaks) {
            when (readClickState(clickState)) {
                ClickState.Idle -> writeClickedOffset(clickedOffset, Offset.Zero)
                ClickState.PrimaryClicked -> {
                    // Example: a tap at x = 150 with 2 pixels per sample and a first visible index
                    // of 4000 gives 75 + 4000 = 4075. The state then goes back to Idle, so the
                    // next tap raises PrimaryClicked again and restarts this effect.
                    val updatedIndex = (
                        (readClickedOffset(clickedOffset).x / readPixelsPerSample(pixelsPerSample)).roundToInt()
                            + readFirstIndex(visibleFirstDownSampledAbsoluteIndex)
                        )
                    onUpdateRIndexRequest(updatedIndex)
                    writeClickState(clickState, ClickState.Idle)
                }
                else -> { }
            }
        } else {
            // Outside edit mode any pending click is dropped, so a tap made before editing starts
            // is never applied later.
            writeClickState(clickState, ClickState.Idle)
        }
    }

    // Scrolls so that the requested index sits in the middle of the viewport
    LaunchedEffect(key1 = indexToScroll) {
        if (indexToScroll == null) return@LaunchedEffect
        // Example: index 1000 at 2 pixels per sample is 2000 px, and with an 800 px viewport the
        // scroll goes to 1600. The result is clamped to 0..max, so indexes near either end still
        // scroll as far as possible.
        val postScrollIndex = (indexToScroll * readPixelsPerSample(pixelsPerSample)).roundToInt()
        val postScrollOffset = (postScrollIndex - waveformScrollState.viewportSize /2)
            .coerceIn(0, waveformScrollState.max)
        waveformScrollState.scrollTo(postScrollOffset)
    }

    // One overscroll effect is used both for drawing, through the overscroll modifier, and by the
    // horizontal scrollable, so the stretch shown matches the scroll gesture.
    val overscroll = rememberOverscrollEffect()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The container draws the view state and sends events back into this view: its size goes
        // to viewInfo, taps go to the click state, and offsets are looked up through
        // onChartTapScroll.
        EcgAnalysisKrafiksContainer(
            modifier = Modifier
                .fillMaxSize()
                .overscroll(overscroll)
                .background(color = MaterialTheme.colorScheme.background)
                .padding(bottom = inpLocalScrollbarStyle.current.thickness)
                .let {
                    // On desktop, vertical gestures also scroll the waveform. Other platforms use
                    // only the horizontal scrollable below.
                    if (NativePlatform.current is KotlinPlatform.Desktop)
                        it.inpScrollable(
                            state = waveformScrollState,
                            orientation = Orientation.Vertical,
                        )
                    else it
                }
                // Chart scroll
                .inpScrollable(
                    state = waveformScrollState,
                    orientation = Orientation.Horizontal,
                    overscrollEffect = overscroll,
                )
            ,
            waveformApp = app,
            chartState = readChartState(chartState),
            currentModule = EcgAnalysisModules.HRV,
            showFps = showFps,
            findIndexByOffset = { offset ->
                onChartTapScroll(
                    waveformScrollState = waveformScrollState,
                    visibleEndPx = visibleEndPx,
                    pixelsPerSample = pixelsPerSample,
                    selectionFirst = selectionFirstDownSampledIndex,
                    offset = offset,
                )
            },
            onKrafiksSizeChanged = { size ->
                onChartSizeChanged(density, viewInfo, size)
            },
            onIndexForModuleSelected = onScrollToIndexOnModuleRequest,
            onTap = { offset ->
                onChartPressed(clickedOffset, clickState, offset)
            },
        ) {
            chartContent(
                currentHeartRateState = currentHeartRateState,
                density = density,
                indexToScroll = indexToScroll,
                pixelsPerSample = pixelsPerSample,
                waveformScrollState = waveformScrollState,
                onScrollToIndexPerformed = onScrollToIndexPerformed,
                ecgSignalColor = ecgSignalColor,
                visibleEndPx = visibleEndPx,
                viewInfo = viewInfo,
            )
        }

        // The container above is padded at the bottom by the scrollbar thickness, so this
        // bottom-aligned horizontal scrollbar does not cover the waveform.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            isVertical = false
        )
    }
}

/**
 * These helpers read or write a State's value. When called in remember or LaunchedEffect keys,
 * they read the value during composition, so the composable recomposes and re-keys when that value
 * changes.
 */
private fun readViewInfo(viewInfo: MutableState<SizeAndDensity>): SizeAndDensity = viewInfo.value

private fun readMarkersColor(markersColor: State<Color>): Color = markersColor.value

private fun readEcgLabelColor(ecgLabelColor: State<Color>): Color = ecgLabelColor.value

private fun readGridColor(gridColor: State<Color>): Color = gridColor.value

private fun readGridDivColor(gridDivColor: State<Color>): Color = gridDivColor.value

private fun readChart(chart: State<List<KrafiksChart>>): List<KrafiksChart> = chart.value

private fun readBackgroundColor(backgroundColor: State<Color>): Color = backgroundColor.value

private fun readChartState(chartState: State<WaveformViewState>): WaveformViewState = chartState.value

private fun readFirstIndex(firstIndex: State<Int>): Int = firstIndex.value

private fun readLastIndex(lastIndex: State<Int>): Int = lastIndex.value

private fun readPixelsPerSample(pixelsPerSample: State<Float>): Float = pixelsPerSample.value

/**
 * The click state is written in two places: onChartPressed raises PrimaryClicked, and the edit
 * effect sets it back to Idle.
 */
private fun readClickState(clickState: MutableState<ClickState>): ClickState = clickState.value

private fun writeClickState(clickState: MutableState<ClickState>, value: ClickState) {
    clickState.value = value
}

private fun readClickedOffset(clickedOffset: MutableState<Offset>): Offset = clickedOffset.value

private fun writeClickedOffset(clickedOffset: MutableState<Offset>, value: Offset) {
    clickedOffset.value = value
}

/**
 * Charts are built only once both measured dimensions are positive and data exists. Otherwise the
 * list is empty and nothing is drawn.
 */
private fun buildChart(
    chartData: OfflineEcgChartData?,
    customGainValue: Float,
    waveformsInfos: AnalysisWaveformsInfos,
    chartConfig: ChartSettingsData,
    ecgSignalColor: Color,
    ecgSpeed: EcgSpeed,
    verticalMillimeters: Int,
    viewInfo: MutableState<SizeAndDensity>,
    ecgLabelColor: State<Color>,
    gridColor: State<Color>,
    gridDivColor: State<Color>,
    markersColor: State<Color>,
): List<KrafiksChart> = if (
    readViewInfo(viewInfo).heightPx > 0 &&
    readViewInfo(viewInfo).widthPx > 0 &&
    chartData != null
) createOfflineMultiLeadEcgCharts(
    viewInfo = readViewInfo(viewInfo),
    selectedEcgChartData = listOf(chartData),
    ecgLabelColor = readEcgLabelColor(ecgLabelColor),
    ecgSignalColor = ecgSignalColor,
    gridColor = readGridColor(gridColor),
    gridDivColor = readGridDivColor(gridDivColor),
    ecgSpeed = ecgSpeed,
    samplingRate = waveformsInfos.chartSamplingFrequency,
    ecgGain = CustomEcgGain(customGainValue),
    isZoomAutomatic = false,
    showLeadsLabel = true,
    chartHeightMillimeters = verticalMillimeters,
    markersColor = readMarkersColor(markersColor),
    chartThickness = chartConfig.chartThickness.value,
    pointThickness = chartConfig.pointMarkerThickness.value,
    pointMarkerOpacity = chartConfig.pointMarkerColorOpacity.value,
    lineMarkerThickness = chartConfig.lineMarkerThickness.value,
    lineMarkerOpacity = chartConfig.lineMarkerColorOpacity.value,
    areaMarkerOpacity = chartConfig.areaMarkerColorOpacity.value,
    gridThickness = chartConfig.gridThickness.value,
) else emptyList()

/**
 * The charts scroll horizontally with the waveform scroll state; the background color is converted
 * to the four-float form the state takes.
 */
private fun buildChartState(
    waveformScrollState: WaveformScrollState,
    chart: State<List<KrafiksChart>>,
    backgroundColor: State<Color>,
): WaveformViewState = WaveformViewState(
    charts = readChart(chart),
    backgroundColor = readBackgroundColor(backgroundColor).toFloat4(),
    horizontalScrollState = waveformScrollState,
)

/**
 * Pixels per sample along x, derived from the chart's height in pixels. Before a positive height
 * is measured it returns 1, so the divisions by it stay finite.
 */
private fun buildPixelsPerSample(
    verticalMillimeters: Int,
    ecgSpeed: EcgSpeed,
    waveformsInfos: AnalysisWaveformsInfos,
    viewInfo: MutableState<SizeAndDensity>,
): Float = if (readViewInfo(viewInfo).heightPx <= 0) 1f else
    calculatePixelsPerSample(
        heightPx = readViewInfo(viewInfo).heightPx,
        chartHeightMillimeters = verticalMillimeters,
        ecgSpeed = ecgSpeed.speedValue,
        samplingRate = waveformsInfos.chartSamplingFrequency,
    )

/**
 * Maps a tap to a sample index, or null when the tap falls past the visible end of the waveform.
 * Example: x = 100px, scroll 400px, 2px per sample, first down-sampled index 1000 gives
 * (100 + 400) / 2 = 250, so index 1250.
 */
private fun onChartTapScroll(
    waveformScrollState: WaveformScrollState,
    visibleEndPx: State<Float>,
    pixelsPerSample: State<Float>,
    selectionFirst: State<Int>,
    offset: Offset,
): Int? = if (offset.x > visibleEndPx.value) null else
    ((offset.x + waveformScrollState.scrollPosition) / readPixelsPerSample(pixelsPerSample)).roundToInt() +
        readFirstIndex(selectionFirst)

/**
 * Replaces the size with a new object. This changes the keys of the chart list, the pixels per
 * sample and the resize effect, so all three are rebuilt.
 */
private fun onChartSizeChanged(
    density: Density,
    viewInfo: MutableState<SizeAndDensity>,
    size: IntSize,
) {
    viewInfo.value = SizeAndDensity(size.width, size.height, density)
}

/**
 * The offset is stored before the click state is raised, so the effect reacting to PrimaryClicked
 * finds the matching offset.
 */
private fun onChartPressed(
    clickedOffset: MutableState<Offset>,
    clickState: MutableState<ClickState>,
    offset: Offset,
) {
    writeClickedOffset(clickedOffset, offset)
    writeClickState(clickState, ClickState.PrimaryClicked)
}

/**
 * Drawn over the chart: the current heart rate in the bottom-left corner and a short highlight
 * around the sample a module asked to scroll to.
 */
@Composable
private fun BoxScope.chartContent(
    currentHeartRateState: Int?,
    density: Density,
    indexToScroll: Int?,
    pixelsPerSample: State<Float>,
    waveformScrollState: WaveformScrollState,
    onScrollToIndexPerformed: () -> Unit,
    ecgSignalColor: Color,
    visibleEndPx: State<Float>,
    viewInfo: MutableState<SizeAndDensity>,
) {
    // Shows the heart rate passed in, inset 16 dp horizontally and 8 dp vertically from the
    // bottom-left corner.
    CurrentHeartRateTextView(
        Modifier
            .align(Alignment.BottomStart)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        currentHeartRateState
    )

    // The effect box spans the full height and the visible waveform width, converted from pixels
    // to dp with the local density. The lambda gives the highlight rectangle for a triggering
    // index. onScrollToIndexPerformed and the signal color are passed on with it.
    ValueTriggeredRectEffect(
        Modifier
            .fillMaxHeight()
            .width(with(density) { visibleEndPx.value.toDp() }),
        indexToScroll,
        { value: Int ->
            // A fixed-width highlight centred on the requested sample's on-screen x.
            val selectionSize = 180f
            // Example: index 500 at 2 pixels per sample with scroll 600 gives 1000 - 600 - 90 =
            // 310, so the rectangle spans x 310 to 490 over the full view height.
            val selectionXPosition =
                value * readPixelsPerSample(pixelsPerSample) - waveformScrollState.scrollPosition - selectionSize / 2f
            Rect(selectionXPosition, 0f, selectionXPosition + selectionSize, readViewInfo(viewInfo).heightPx.toFloat())
        },
        onScrollToIndexPerformed,
        ecgSignalColor
    )
}

// Heart rate chart of the HRV analysis: maps the R peaks to absolute sample indexes, derives the
// axis ranges from the visible beats and turns clicks and drags into R index and region requests.
@Composable
fun HrvHeartRateVariabilityChartView(
    modifier: Modifier = Modifier,
    chartConfig: ChartSettingsData,
    calculusLead: EcgLead,
    hrvData: List<List<HrvPoint>>,
    minHeartRate: Int?,
    meanHeartRate: Int?,
    maxHeartRate: Int?,
    editHeartRate: Boolean,
    waveformsInfos: AnalysisWaveformsInfos,
    selectionAbsoluteIndexes: IntRange?,
    ecgChartVisibleDownSampledAbsoluteIndexes: IntRange,
    exportHrvDataState: ExportHrvDataState?,
    waveformScrollState: WaveformScrollState,
    onRIndexClicked: (Int) -> Unit,
    onSelectRegionRequest: (IntRange) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onExportHrvDataRequested: () -> Unit
) {
    // Nothing is drawn without samples. Otherwise the default range 0..<totalSamples would be
    // empty, and pixels per sample would divide by its length.
    if (waveformsInfos.totalSamples <= 0) return

    // Only Exporting disables the button and shows the spinner. Null and every other export state
    // leave it idle.
    val exportHrvDataButtonStatus by remember(exportHrvDataState) {
        derivedStateOf {
            if (exportHrvDataState == ExportHrvDataState.Exporting) ButtonStatus.IN_PROGRESS else ButtonStatus.IDLE
        }
    }

    // Each R index arrives relative to its waveform and is converted, with the waveforms' absolute
    // start indexes, into one absolute index. Beats of all waveforms then share one x axis. The
    // result is recomputed only when the data or the waveform info change.
    val hrvAbsoluteData by remember(hrvData, waveformsInfos) {
        derivedStateOf {
            hrvData.mapIndexed { waveformIdx, waveformHrvData ->
                waveformHrvData.map { hrvPoint ->
                    val absIndex = ListIndexAndRelativeIndex(
                        listIndex = waveformIdx,
                        relativeIndex = hrvPoint.rIndex
                    ).toAbsolutIndex(
                        waveformsInfos.absoluteStartIndexes
                    )
                    hrvPoint.copy(rIndex = absIndex)
                }
            }
        }
    }
    // Without a selection, the whole recording from 0 up to but not including totalSamples is the
    // range. This range feeds the x axis, the beat filter and every pixel mapping below.
    val selectedAbsoluteIndexes by remember(selectionAbsoluteIndexes, waveformsInfos) {
        derivedStateOf {
            selectionAbsoluteIndexes ?: (0..<waveformsInfos.totalSamples)
        }
    }
    // Only beats whose absolute R index lies in the range are used for the y-axis bounds. The plot
    // itself is still given every beat.
    val visibleDataPoints by remember(hrvAbsoluteData, selectedAbsoluteIndexes) {
        derivedStateOf {
            val currentIndexes = selectedAbsoluteIndexes
            hrvAbsoluteData.flatten().filter { it.rIndex in currentIndexes }
        }
    }
    // Each beat's preceding RR interval in milliseconds becomes beats per minute through toBpm.
    val bpmValues by remember(visibleDataPoints) {
        derivedStateOf {
            visibleDataPoints.map { point -> point.lastRRinMs.toBpm() }
        }
    }
    // With no beats in range, the bounds fall back to 40 and 140 bpm.
    val minBpm by remember(bpmValues) { derivedStateOf { bpmValues.minOrNull() ?: 40f } }
    val maxBpm by remember(bpmValues) { derivedStateOf { bpmValues.maxOrNull() ?: 140f } }
    // Example: bpm from 60 to 100 gives range 40 and padding 8, so the axis is 52..108. Without
    // beats, 40 and 140 give padding 20 and 20..160. A single value of 80 uses range 8 and padding
    // 1.6, giving 78..82. Padding is never below 1 bpm.
    val yAxisRange by remember(minBpm, maxBpm) {
        derivedStateOf {
            var range = maxBpm - minBpm
            // A single heart rate value would give an empty range
            if (range == 0f) range = maxBpm * 0.1f
            val padding = (range * 0.2f).coerceAtLeast(1f)

            IntRange(
                floor(minBpm - padding).roundToInt(),
                ceil(maxBpm + padding).roundToInt()
            )
        }
    }
    // The axis models are rebuilt only when a range changes. For 52..108 the y length is 56, so
    // the narrowest zoom is ceil(11.2) = 12 bpm and the widest is 56. For x over 0..9999 the
    // narrowest zoom is 2000 samples. A length of 0 falls back to 0..1, so each model gets a
    // positive extent.
    val (hrAxis, indexesAxis) = remember(yAxisRange, selectedAbsoluteIndexes) {
        val yLength = yAxisRange.last - yAxisRange.first
        val hrAxisModel = if (yLength > 0) {
            IntLinearAxisModel(
                yAxisRange,
                minViewExtent = ceil(yLength * 0.2f).roundToInt().coerceIn(1, yLength),
                maxViewExtent = yLength
            )
        } else {
            IntLinearAxisModel(0..1, minViewExtent = 1, maxViewExtent = 1) // Fallback
        }

        val indexLength = selectedAbsoluteIndexes.last - selectedAbsoluteIndexes.first
        val indexAxisModel = if (indexLength > 0) {
            IntLinearAxisModel(
                selectedAbsoluteIndexes,
                minViewExtent = (indexLength * 0.2f).roundToInt().coerceIn(1, indexLength)
            )
        } else {
            IntLinearAxisModel(0..1, minViewExtent = 1) // Fallback
        }
        hrAxisModel to indexAxisModel
    }

    val density = key(LocalDensity.current) { LocalDensity.current }

    // Null until the graph area is measured. The pixel mappings use their defaults until then.
    var viewSize by remember { mutableStateOf<SizeAndDensity?>(null) }
    val pixelsPerBpm by derivedStateOf {
        val currentViewSize = viewSize ?: return@derivedStateOf 0f
        val yRangeLength = yAxisRange.length()
        if (yRangeLength > 0) currentViewSize.heightPx.toFloat() / yRangeLength else 0f
    }
    // Example: a 1000 px wide graph over a 10000-sample range gives about 0.1 px per sample.
    // Before measuring it is 1.
    val pixelsPerSample by derivedStateOf {
        val currentViewSize = viewSize ?: return@derivedStateOf 1f
        currentViewSize.widthPx.toFloat() / selectedAbsoluteIndexes.length()
    }

    val clickState = remember { mutableStateOf(ClickState.Idle) }
    val clickedOffset = remember { mutableStateOf(Offset.Zero) }
    // These four states are handed to the drag handler on the graph. The dragState effect reads
    // the start and end x positions, in pixels, at DragEnd. Every path through it ends in Idle,
    // which clears them.
    val dragState = remember { mutableStateOf(DragState.Idle) }
    val selectionStart = remember { mutableStateOf(0f) }
    val selectionEnd = remember { mutableStateOf<Float?>(null) }
    val selectionDirection = remember { mutableStateOf<DragDirection?>(null) }
    val snackBarHostState = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    // Selections shorter than 1000 samples are refused. The message gives that span in whole
    // seconds at the chart sampling frequency.
    val selectionRangeLimit = 1000
    val selectionIsToSmall = stringResource(
        Res.string.selection_is_too_small,
        selectionRangeLimit.sampleIndexToDuration(
            waveformsInfos.chartSamplingFrequency
        ).inWholeSeconds
    )
    // Example: a tap at x = 300 with 0.1 px per sample is relative index 3000. Added to the range
    // start and converted to down-sampled, it goes to onRIndexClicked, which on this screen
    // scrolls the ECG chart there. Keyed on the state value, so the reset to Idle lets the next
    // tap restart the effect.
    LaunchedEffect(clickState.value, waveformsInfos) {
        when (clickState.value) {
            ClickState.PrimaryClicked -> {
                val clickX = clickedOffset.value.x
                val relativeClickedRIndex = (clickX / pixelsPerSample).roundToInt()
                val absoluteClickedRIndex = relativeClickedRIndex + selectedAbsoluteIndexes.first
                val absoluteDownSampledClickedRIndex =
                    convertOriginalAbsoluteIndexToDownSampledIndex(
                        absoluteClickedRIndex,
                        waveformsInfos
                    )
                onRIndexClicked(absoluteDownSampledClickedRIndex)
                clickState.value = ClickState.Idle
            }

            ClickState.Idle -> {
                // Idle clears the stored offset, so a stale tap position is not reused.
                clickedOffset.value = Offset.Zero
            }

            else -> Unit
        }
    }
    LaunchedEffect(dragState.value) {
        when (dragState.value) {
            DragState.DragEnd -> {
                // A start of exactly 0 px is read as no drag having begun, so only the state is
                // reset.
                if (selectionStart.value == 0f) {
                    dragState.value = DragState.Idle
                    return@LaunchedEffect
                }
                // Both ends map like taps, are clamped into the selected range, and are then
                // ordered, so a right-to-left drag gives the same range. Example: x 250 and 100 at
                // 0.1 px per sample, with the range starting at 0, give 2500 and 1000, ordered as
                // 1000..2500.
                val relativeDragStartXIndex = (selectionStart.value / pixelsPerSample).roundToInt()
                val absoluteDragStartXIndex = relativeDragStartXIndex + selectedAbsoluteIndexes.first
                val safeAbsoluteDragStartXIndex = absoluteDragStartXIndex.coerceIn(selectedAbsoluteIndexes)
                val relativeDragEndXIndex = ((selectionEnd.value ?: 0f) / pixelsPerSample).roundToInt()
                val absoluteDragEndXIndex = relativeDragEndXIndex + selectedAbsoluteIndexes.first
                val safeAbsoluteDragEndXIndex = absoluteDragEndXIndex.coerceIn(selectedAbsoluteIndexes)

                val firstIndex = min(safeAbsoluteDragStartXIndex, safeAbsoluteDragEndXIndex)
                val lastIndex = max(safeAbsoluteDragStartXIndex, safeAbsoluteDragEndXIndex)
                // A span under 1000 samples shows the snackbar from a separate coroutine and
                // requests nothing. For 1000..2500 the span is 1500, so the request is sent.
                if (lastIndex - firstIndex < selectionRangeLimit) {
                    scope.launch {
                        snackBarHostState?.showSnackbar(
                            selectionIsToSmall
                        )
                    }
                    dragState.value = DragState.Idle
                    return@LaunchedEffect
                }
                onSelectRegionRequest(IntRange(firstIndex, lastIndex))
                dragState.value = DragState.Idle
            }

            DragState.DragCancel -> {
                // Cancel drops the end but keeps the start; the Idle branch then clears the rest.
                selectionEnd.value = null
                dragState.value = DragState.Idle
            }

            DragState.Idle -> {
                // Idle clears the start, end and direction, so each drag begins from nothing.
                selectionStart.value = 0f
                selectionEnd.value = null
                selectionDirection.value = null
            }

            else -> Unit
        }
    }
    val hoverPosition = remember { mutableStateOf<Offset?>(null) }

    val hoveredHrvPoint by derivedStateOf {
        val currentHoverPosition = hoverPosition.value ?: return@derivedStateOf null
        if (pixelsPerSample <= 0 || pixelsPerBpm <= 0) return@derivedStateOf null

        var closestPoint: HrvPoint? = null
        var minDistanceSq = Float.MAX_VALUE
        val detectionRadiusPx = 12f
        val detectionRadiusSq = detectionRadiusPx * detectionRadiusPx
        val yAxisMaxVisible = yAxisRange.last
        val currentXIndexStart = selectedAbsoluteIndexes.first
        for (waveformData in hrvAbsoluteData) {
            for (point in waveformData) {
                val pointRIndex = point.rIndex
                val pointBpm = point.lastRRinMs.toBpm()
                val pointScreenX = (pointRIndex - currentXIndexStart) * pixelsPerSample
                val pointScreenY = (yAxisMaxVisible - pointBpm.roundToInt()) * pixelsPerBpm

                val dx = currentHoverPosition.x - pointScreenX
                val dy = currentHoverPosition.y - pointScreenY
                val distanceSq = dx * dx + dy * dy
                if (distanceSq < minDistanceSq) {
                    minDistanceSq = distanceSq
                    closestPoint = point
                }
            }
        }
        if (minDistanceSq <= detectionRadiusSq) closestPoint else null
    }
    val analysisColors = ecgAnalysisColorsStyle.current

    val showMilliseconds by remember(selectedAbsoluteIndexes, waveformsInfos) {
        derivedStateOf {
            selectedAbsoluteIndexes.length() < waveformsInfos.chartSamplingFrequency
        }
    }

    // The lead title follows the Cabrera preference read from the injected app preferences and
    // updates when that preference changes.
    val useCabrera = koinInject<AppPreferences>().useCabreraSystem.collectAsState()
    val calculusLeadName by remember(calculusLead, useCabrera.value) {
        derivedStateOf {
            calculusLead.displayName(useCabrera = useCabrera.value)
        }
    }
    // On desktop this chart also takes vertical gestures on the waveform scroll state, the same
    // way the ECG chart does.
    val platformModifier = if (NativePlatform.current is KotlinPlatform.Desktop) {
        modifier.inpScrollable(waveformScrollState, orientation = Orientation.Vertical)
    } else {
        modifier
    }
    // Horizontal gestures here scroll the same waveform scroll state the ECG chart draws from, so
    // they move the ECG chart too.
    ChartLayout(
        modifier = platformModifier.inpScrollable(waveformScrollState, orientation = Orientation.Horizontal),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = calculusLeadName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Disabled while exporting, so an export cannot be requested again until it
                // finishes. During that time the icon is replaced by a progress indicator.
                IconButton(
                    onClick = onExportHrvDataRequested,
                    enabled = exportHrvDataButtonStatus != ButtonStatus.IN_PROGRESS
                ) {
                    if (exportHrvDataButtonStatus == ButtonStatus.IN_PROGRESS) {
                        CircularProgressIndicator()
                    } else {
                        Icon(Icons.Default.Share, contentDescription = null)
                    }
                }
            }
        },
        legend = {
            Text(
                text = stringResource(Res.string.app_ecg_legend),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
        },
        legendLocation = LegendLocation.BOTTOM
    ) {
        // The size callback feeds viewSize, which every pixel mapping here uses. The tap and drag
        // handlers are keyed on Unit, so they stay installed and reach current values only through
        // the states they hold.
        XYGraph(
            xAxisModel = indexesAxis,
            yAxisModel = hrAxis,
            modifier = Modifier
                .onSizeChanged { size ->
                    viewSize = SizeAndDensity(widthPx = size.width, heightPx = size.height, density = density)
                }
                .pointerInput(Unit) {
                    // The offset is written before the state, so the click effect reads the
                    // matching position.
                    detectTapGestures(
                        onTap = { offset ->
                            clickedOffset.value = offset
                            clickState.value = ClickState.PrimaryClicked
                        }
                    )
                }
                .pointerInput(Unit, remember { HrvDragSelectionHandler(selectionStart, selectionEnd, selectionDirection, dragState) })
        ) {
            // One line per waveform: x is the absolute R index and y is the bpm rounded to an
            // integer, matching the Int axes.
            hrvAbsoluteData.forEach { waveform ->
                LinePlot(
                    data = waveform.map { point -> DefaultPoint(point.rIndex, point.lastRRinMs.toBpm().roundToInt()) }
                )
            }
        }
    }
}

@Composable
private fun XYGraphScope<Int, Int>.DraggableHorizontalLine(
    yValue: Int,
    color: Color,
    canDrag: Boolean,
    xAxisRange: IntRange,
    yAxisRange: IntRange,
    pixelsPerBpm: Float,
    lineThickness: Dp,
    onChange: (Int) -> Unit,
) {
    var currentYValue by remember { mutableStateOf(yValue) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    val hasMoved by derivedStateOf { dragState == DragState.Drag }

    // Follow the external value while the line isn't being dragged.
    LaunchedEffect(yValue, hasMoved) {
        if (!hasMoved) currentYValue = yValue
    }

    var accumulatedDragY by remember { mutableStateOf(0f) }
    var initialDragY by remember { mutableStateOf(currentYValue) }

    LaunchedEffect(accumulatedDragY) {
        if (canDrag && hasMoved && pixelsPerBpm > 0f) {
            val yShiftInBpm = accumulatedDragY / pixelsPerBpm
            val newYValue = (initialDragY + yShiftInBpm).roundToInt().coerceIn(yAxisRange)
            if (currentYValue != newYValue) {
                currentYValue = newYValue
                onChange(newYValue)
            }
        }
    }

    val points by remember(currentYValue, xAxisRange) {
        derivedStateOf {
            listOf(
                Point(xAxisRange.first, currentYValue),
                Point(xAxisRange.last, currentYValue)
            )
        }
    }

    LinePlot(
        data = points,
        lineStyle = LineStyle(
            brush = SolidColor(color),
            strokeWidth = lineThickness,
        ),
        symbol = { _ ->
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .pointerInput(canDrag) {
                        if (!canDrag) return@pointerInput
                        detectDragGestures(
                            onDragStart = {
                                initialDragY = currentYValue
                                accumulatedDragY = 0f
                                dragState = DragState.Drag
                            },
                            onDragEnd = { dragState = DragState.Idle },
                            onDragCancel = { dragState = DragState.Idle },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                accumulatedDragY += dragAmount.y
                            },
                        )
                    }
            )
        }
    )
}

/**
 * Remembered per analysis interval, waveform info, scope and scroll state. pixelsPerSample is
 * passed as State and read when the callback runs, so it uses the latest value without being
 * rebuilt.
 */
@Composable
private fun buildScrollCallback(
    analysisInterval: EcgHrvAnalysisInterval,
    waveformsInfos: AnalysisWaveformsInfos,
    scope: CoroutineScope,
    waveformScrollState: WaveformScrollState,
    pixelsPerSample: MutableState<Float>
): (Int) -> Unit = remember(analysisInterval, waveformsInfos, scope, waveformScrollState) {
    { downSampledIndex ->
        scrollToDownSampledIndex(
            analysisInterval,
            waveformsInfos,
            scope,
            waveformScrollState,
            pixelsPerSample,
            downSampledIndex
        )
    }
}

/**
 * Wraps the callback in a lambda remembered per callback, so the HRV chart gets the same instance
 * until the callback itself changes.
 */
@Composable
private fun forwardMinHeartRate(onMinHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMinHeartRateChanged) {
        { newBpm -> onMinHeartRateChanged(newBpm) }
    }

/**
 * Same wrapper as for the minimum, for the mean heart rate.
 */
@Composable
private fun forwardMeanHeartRate(onMeanHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMeanHeartRateChanged) {
        { newBpm -> onMeanHeartRateChanged(newBpm) }
    }

/**
 * Same wrapper as for the minimum, for the maximum heart rate.
 */
@Composable
private fun forwardMaxHeartRate(onMaxHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMaxHeartRateChanged) {
        { newBpm -> onMaxHeartRateChanged(newBpm) }
    }

// ECG chart with its selectors, edit switch and gain slider, followed by the HRV chart and the action button.
// In compact mode the sections get fixed heights and the whole column scrolls.
@Composable
private fun AnimatedContentScope.HrvGraphViewContent(
    analysisInterval: EcgHrvAnalysisInterval,
    isCompactMode: Boolean,
    chartConfig: ChartSettingsData,
    minHeartRate: Int,
    meanHeartRate: Int,
    maxHeartRate: Int,
    editMode: Boolean,
    waveformsInfos: AnalysisWaveformsInfos,
    ecgChartData: OfflineEcgChartData?,
    calculusLead: EcgLead,
    chartSelectedLead: EcgLead,
    leadItems: Set<EcgLead>,
    speed: EcgSpeed,
    currentHeartRate: Int?,
    indexToScroll: Int?,
    ecgChartVisibleIndexes: IntRange,
    exportHrvDataState: ExportHrvDataState?,
    onUpdateRIndexAtVisibleIndex: (Int) -> Unit,
    waveformScrollState: WaveformScrollState,
    onUpdateEcgChartVisibleSamplesRange: (IntRange) -> Unit,
    onSelectRegionRequest: (IntRange?) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onScrollToIndexOnModuleRequest: (sampleIndex: Int, ecgAnalysisModule: EcgAnalysisModules) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    onEditModeChanged: (Boolean) -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    onResetHeartRatesRequested: () -> Unit,
    onExportHrvDataRequested: () -> Unit,
    enterTransition: EnterTransition,
    exitTransition: ExitTransition,
    scope: CoroutineScope,
    scrollState: ScrollState,
    hrvData: List<List<HrvPoint>>,
    showFps: Boolean,
    interactionSelectRegionIcon: MutableInteractionSource,
    hoverSelectRegionIconColor: Color,
    boxWithConstraintsScope: BoxWithConstraintsScope,
    customEcgGain: MutableFloatState,
    pixelsPerSample: MutableState<Float>,
    selectorsColor: State<Color>,
    selectorsBackgroundColor: State<Color>,
    isSelectRegionHovered: Boolean
) {
    // The end padding leaves room for the vertical scrollbar, and keyboard scrolling drives the
    // waveform scroll state. The column scrolls vertically only in compact mode, where the fixed
    // heights below can exceed the available height.
    Column(
        modifier = Modifier
            .padding(end = inpLocalScrollbarStyle.current.thickness)
            .inpKeyboardScroll(waveformScrollState, scope)
            .then(
                if (isCompactMode) Modifier.fillMaxSize().verticalScroll(scrollState)
                else Modifier.fillMaxSize()
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // In wide mode, weights 1 and 1.5 split the height left after the divider and FAB, giving
        // the ECG row 40% and the HRV chart 60%. Compact mode fixes them at 300 dp and 320 dp.
        Row(
            modifier = if (isCompactMode) Modifier.fillMaxWidth().height(300.dp)
            else Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The pixels-per-sample callback is remembered once and writes the shared state
                // that the HRV chart's scroll callback reads.
                HrvEcgChartView(
                    Modifier.fillMaxSize(),
                    ecgChartData,
                    chartConfig,
                    customEcgGain.floatValue,
                    speed,
                    waveformsInfos,
                    currentHeartRate,
                    waveformScrollState,
                    indexToScroll,
                    editMode,
                    showFps,
                    analysisInterval.selectionAbsoluteIndexes,
                    onUpdateRIndexAtVisibleIndex,
                    onUpdateEcgChartVisibleSamplesRange,
                    remember { { newPixelsPerSample: Float -> pixelsPerSample.value = newPixelsPerSample } },
                    onScrollToIndexOnModuleRequest,
                    onScrollToIndexPerformed
                )

                // Drawn after the chart in the same Box, so the selectors sit over its top-left
                // corner.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    EcgSpeedSelectorView(
                        selectedSpeed = speed,
                        color = selectorsColor.value,
                        backgroundColor = selectorsBackgroundColor.value,
                        onSpeedSelected = onEcgSpeedChanged
                    )
                    EcgLeadSelectorView(
                        chartSelectedLead,
                        leadItems,
                        color = selectorsColor.value,
                        backgroundColor = selectorsBackgroundColor.value,
                        onLeadSelected = onEcgSelectedLeadChanged
                    )
                }

                // The edit switch sits over the top centre of the chart on a translucent backdrop.
                // It shows editMode and sends changes through onEditModeChanged.
                Row(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                        .padding(horizontal = 4.dp)
                        .align(Alignment.TopCenter),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(Res.string.edit_enabled),
                        modifier = Modifier.padding(end = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Switch(editMode, onEditModeChanged)
                }
            }

            // The slider writes the local gain, which is a key of the ECG chart's chart list, so
            // each move rebuilds the charts at the new gain. The range runs from a fiftieth of
            // GAIN_5's value up to GAIN_40's value.
            VerticalSlider(
                customEcgGain.floatValue,
                remember(customEcgGain) { { newGain: Float -> customEcgGain.floatValue = newGain } },
                Modifier.padding(horizontal = 4.dp, vertical = 16.dp),
                valueRange = EcgGain.GAIN_5.gainValue / 50f..EcgGain.GAIN_40.gainValue.toFloat()
            )
        }

        HorizontalDivider()

        // Taps on this chart go through buildScrollCallback and scroll the ECG chart; editMode
        // reaches it as editHeartRate.
        HrvHeartRateVariabilityChartView(
            if (isCompactMode) Modifier.fillMaxWidth().height(320.dp)
            else Modifier.fillMaxWidth().weight(1.5f),
            chartConfig,
            calculusLead,
            hrvData,
            minHeartRate,
            meanHeartRate,
            maxHeartRate,
            editMode,
            waveformsInfos,
            analysisInterval.selectionAbsoluteIndexes,
            ecgChartVisibleIndexes,
            exportHrvDataState,
            waveformScrollState,
            buildScrollCallback(analysisInterval, waveformsInfos, scope, waveformScrollState, pixelsPerSample),
            onSelectRegionRequest,
            forwardMinHeartRate(onMinHeartRateChanged),
            forwardMeanHeartRate(onMeanHeartRateChanged),
            forwardMaxHeartRate(onMaxHeartRateChanged),
            onExportHrvDataRequested
        )

        // hasSelection shows the clear action, and clearing sends a null region. The FAB's width
        // rule uses the box's maxWidth.
        HrvExtendedFab(
            minHeartRate,
            meanHeartRate,
            maxHeartRate,
            analysisInterval.selectionAbsoluteIndexes != null,
            enterTransition,
            exitTransition,
            interactionSelectRegionIcon,
            isSelectRegionHovered,
            remember(onSelectRegionRequest) { { onSelectRegionRequest(null) } },
            onDetectRPeaksRequest,
            onResetHeartRatesRequested,
            hoverSelectRegionIconColor,
            boxWithConstraintsScope.maxWidth
        )
    }
}

/**
 * The selection start is converted to down-sampled because the ECG chart's pixel 0 corresponds to
 * it, as in onChartTapScroll. Example: a start mapping to 500, a target of 2500 and 2 px per
 * sample give 4000 px, clamped to 0..max.
 */
private fun scrollToDownSampledIndex(
    analysisInterval: EcgHrvAnalysisInterval,
    waveformsInfos: AnalysisWaveformsInfos,
    scope: CoroutineScope,
    waveformScrollState: WaveformScrollState,
    pixelsPerSample: MutableState<Float>,
    downSampledAbsoluteIndex: Int
) {
    val originalFirstSampleSelectionIndex = analysisInterval.selectionAbsoluteIndexes?.first ?: 0
    val downSampledFirstSampleSelectionIndex =
        convertOriginalAbsoluteIndexToDownSampledIndex(originalFirstSampleSelectionIndex, waveformsInfos)
    val relativeIndexToScroll =
        downSampledAbsoluteIndex - downSampledFirstSampleSelectionIndex
    scope.launch {
        waveformScrollState.scrollTo(
            (relativeIndexToScroll * pixelsPerSample.value).roundToInt().coerceIn(0, waveformScrollState.max)
        )
    }
}

/**
 * Chooses compact or wide layout from the box constraints and animates between them. Every other
 * parameter is passed unchanged to HrvGraphViewContent.
 */
@Composable
private fun BoxWithConstraintsScope.hrvGraphViewLambda10(
    rememberAdapterScroll: InpVerticalScrollBar,
    waveformScrollState: WaveformScrollState,
    scope: CoroutineScope,
    scrollState: ScrollState,
    analysisInterval: EcgHrvAnalysisInterval,
    chartConfig: ChartSettingsData,
    calculusLead: EcgLead,
    hrvData: List<List<HrvPoint>>,
    minHeartRate: Int,
    meanHeartRate: Int,
    maxHeartRate: Int,
    editMode: Boolean,
    waveformsInfos: AnalysisWaveformsInfos,
    ecgChartVisibleIndexes: IntRange,
    exportHrvDataState: ExportHrvDataState?,
    onSelectRegionRequest: (IntRange?) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onExportHrvDataRequested: () -> Unit,
    enter: EnterTransition,
    exit: ExitTransition,
    interactionSelectRegionIcon: MutableInteractionSource,
    onDetectRPeaksRequest: () -> Unit,
    onResetHeartRatesRequested: () -> Unit,
    hoverSelectRegionIconColor: Color,
    customEcgGain: MutableFloatState,
    ecgChartData: OfflineEcgChartData?,
    speed: EcgSpeed,
    currentHeartRateState: Int?,
    indexToScroll: Int?,
    showFps: Boolean,
    onUpdateRIndexRequest: (Int) -> Unit,
    onEcgChartVisibleIndexesChanged: (IntRange) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, EcgAnalysisModules) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    pixelsPerSample: MutableState<Float>,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    chartSelectedLead: EcgLead,
    leadItems: Set<EcgLead>,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    selectorsColor: State<Color>,
    selectorsBackgroundColor: State<Color>,
    onEditModeChanged: (Boolean) -> Unit,
    isSelectRegionHovered: Boolean
) {

    // Compact layout whenever the box is narrower than 880dp or shorter than 600dp.
    val compactMode by
    remember(maxWidth, maxHeight) {
        // Example: 900 by 500 dp is compact because the height is under 600 dp; 1000 by 700 dp is
        // wide.
        derivedStateOf { !(maxWidth >= 880.dp && maxHeight >= 600.dp) }
    }

    // AnimatedContent composes the content for each target value, so switching modes animates from
    // the old layout to the new one. State held above this call is kept across the switch.
    AnimatedContent(compactMode) { targetCompactMode ->
        HrvGraphViewContent(
            analysisInterval = analysisInterval,
            isCompactMode = targetCompactMode,
            chartConfig = chartConfig,
            minHeartRate = minHeartRate,
            meanHeartRate = meanHeartRate,
            maxHeartRate = maxHeartRate,
            editMode = editMode,
            waveformsInfos = waveformsInfos,
            ecgChartData = ecgChartData,
            calculusLead = calculusLead,
            chartSelectedLead = chartSelectedLead,
            leadItems = leadItems,
            speed = speed,
            currentHeartRate = currentHeartRateState,
            indexToScroll = indexToScroll,
            ecgChartVisibleIndexes = ecgChartVisibleIndexes,
            exportHrvDataState = exportHrvDataState,
            onUpdateRIndexAtVisibleIndex = onUpdateRIndexRequest,
            waveformScrollState = waveformScrollState,
            onUpdateEcgChartVisibleSamplesRange = onEcgChartVisibleIndexesChanged,
            onSelectRegionRequest = onSelectRegionRequest,
            onMinHeartRateChanged = onMinHeartRateChanged,
            onMeanHeartRateChanged = onMeanHeartRateChanged,
            onMaxHeartRateChanged = onMaxHeartRateChanged,
            onEcgSpeedChanged = onEcgSpeedChanged,
            onEcgSelectedLeadChanged = onEcgSelectedLeadChanged,
            onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
            onScrollToIndexPerformed = onScrollToIndexPerformed,
            onEditModeChanged = onEditModeChanged,
            onDetectRPeaksRequest = onDetectRPeaksRequest,
            onResetHeartRatesRequested = onResetHeartRatesRequested,
            onExportHrvDataRequested = onExportHrvDataRequested,
            enterTransition = enter,
            exitTransition = exit,
            scope = scope,
            scrollState = scrollState,
            hrvData = hrvData,
            showFps = showFps,
            interactionSelectRegionIcon = interactionSelectRegionIcon,
            hoverSelectRegionIconColor = hoverSelectRegionIconColor,
            boxWithConstraintsScope = this@hrvGraphViewLambda10,
            customEcgGain = customEcgGain,
            pixelsPerSample = pixelsPerSample,
            selectorsColor = selectorsColor,
            selectorsBackgroundColor = selectorsBackgroundColor,
            isSelectRegionHovered = isSelectRegionHovered
        )
    }

    // Only compact mode scrolls the column, so only then is the vertical scrollbar shown at the
    // right edge.
    if (compactMode) InpScrollbarView(
        rememberAdapterScroll,
        modifier = Modifier
            .align(Alignment.CenterEnd),
        isVertical = true
    )


}

/**
 * Reset label in the hover-dependent color, shown inside the reset item's AnimatedVisibility.
 */
@Composable
private fun AnimatedVisibilityScope.hrvExtendedFabResetHrText(hoverSelectRegionIconColor: Color) =
    Text(
        text = stringResource(Res.string.reset_hr),
        color = hoverSelectRegionIconColor,
        style = MaterialTheme.typography.bodyMedium,
    )

/**
 * Detection label in the hover-dependent color, shown inside the detect item's AnimatedVisibility.
 */
@Composable
private fun AnimatedVisibilityScope.hrvExtendedFabDetectRPeaksText(hoverSelectRegionIconColor: Color) =
    Text(
        text = stringResource(Res.string.detect_r_peaks),
        color = hoverSelectRegionIconColor,
        style = MaterialTheme.typography.bodyMedium,
    )

/**
 * Row for the clear action: an icon always, plus a text label from 820 dp of width.
 */
@Composable
private fun hrvExtendedFabClearSelectRegion(
    interactionSelectRegionIcon: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onClearSelectRegionRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // The click shows no indication and calls onClearSelectRegionRequest. The interaction source
    // is the one shared by all FAB items.
    Row(
        modifier = Modifier.hoverable(interactionSelectRegionIcon, enabled = isSelectRegionHovered)
            .clickable(interactionSelectRegionIcon, indication = null, onClick = onClearSelectRegionRequest),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Deselect,
            contentDescription = null,
            tint = hoverSelectRegionIconColor,
        )
        // The label is only shown when the graph is wide enough to fit it
        AnimatedVisibility(
            visible = hrvGraphWidth >= 820.dp,
            enter = enter,
            exit = exit,
        ) {
            Text(
                text = stringResource(Res.string.remove_selection),
                color = hoverSelectRegionIconColor,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Extended FAB item for the reset action.
@Composable
private fun HrvExtendedFabResetItem(
    interactionSource: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onResetHeartRatesRequested: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // Same pattern as the clear row: no click indication, the shared interaction source, and a
    // text label only from 820 dp of width.
    Row(
        modifier = Modifier
            .hoverable(interactionSource, isSelectRegionHovered)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onResetHeartRatesRequested),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = hoverSelectRegionIconColor
        )
        // Shown only when the graph is wide enough
        AnimatedVisibility(
            hrvGraphWidth >= 820.dp,
            enter = enter,
            exit = exit
        ) {
            hrvExtendedFabResetHrText(hoverSelectRegionIconColor = hoverSelectRegionIconColor)
        }
    }
}

// Extended FAB item for running R-Peak detection.
@Composable
private fun HrvExtendedFabDetectItem(
    interactionSource: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onDetectRPeaksRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // Calls onDetectRPeaksRequest. It is built like the reset item, with its label shown only from
    // 820 dp of width.
    Row(
        modifier = Modifier
            .hoverable(interactionSource, isSelectRegionHovered)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onDetectRPeaksRequest),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Troubleshoot,
            contentDescription = null,
            tint = hoverSelectRegionIconColor
        )
        // Extended FAB Icon
        AnimatedVisibility(
            hrvGraphWidth >= 820.dp,
            enter = enter,
            exit = exit
        ) {
            hrvExtendedFabDetectRPeaksText(hoverSelectRegionIconColor = hoverSelectRegionIconColor)
        }
    }
}

// Extended FAB item for clearing the selected region, shown with a tooltip.
@Composable
private fun AnimatedVisibilityScope.HrvExtendedFabClearItem(
    interactionSource: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onClearSelectRegionRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
    enter: EnterTransition,
    exit: ExitTransition,
) {
    // Extended FAB ToolTip
    InpTooltipView(
        contentDescription = stringResource(Res.string.remove_selection),
    ) {
        // The tooltip carries the remove-selection text, which helps below 820 dp where the row
        // shows only its icon.
        hrvExtendedFabClearSelectRegion(
            interactionSelectRegionIcon = interactionSource,
            isSelectRegionHovered = isSelectRegionHovered,
            onClearSelectRegionRequest = onClearSelectRegionRequest,
            hoverSelectRegionIconColor = hoverSelectRegionIconColor,
            hrvGraphWidth = hrvGraphWidth,
            enter = enter,
            exit = exit
        )
    }
}

/**
 * The content of the HRV extended FAB: the minimum, mean and maximum heart rate, then the reset and
 * R-peak detection actions and, while a region is selected, the action that clears it.
 */
@Composable
private fun HrvFabContent(
    minHeartRate: Int,
    meanHeartRate: Int,
    maxHeartRate: Int,
    hasSelection: Boolean,
    enter: EnterTransition,
    exit: ExitTransition,
    interactionSelectRegionIcon: MutableInteractionSource,
    isSelectRegionHovered: Boolean,
    onResetHeartRatesRequested: () -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    onClearSelectRegionRequest: () -> Unit,
    hoverSelectRegionIconColor: Color,
    hrvGraphWidth: Dp,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Labels and values alternate in the order minimum, mean, maximum, titled like the report
        // parameters.
        Text(
            text = OtherEcgReportParameterType.HR_MINIMUM.getTitle(),
            style = MaterialTheme.typography.labelMedium
        )
        ElevatedCardToShowResults(
            text = minHeartRate.formatAsStringOrDashIfNull(),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
        Text(
            text = OtherEcgReportParameterType.HR_MEAN.getTitle(),
            style = MaterialTheme.typography.labelMedium
        )
        ElevatedCardToShowResults(
            text = meanHeartRate.formatAsStringOrDashIfNull(),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
        Text(
            text = OtherEcgReportParameterType.HR_MAXIMUM.getTitle(),
            style = MaterialTheme.typography.labelMedium
        )
        ElevatedCardToShowResults(
            text = maxHeartRate.formatAsStringOrDashIfNull(),
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
        // The reset and detect items are always present. Each one follows the 820 dp width rule
        // for its label.
        HrvExtendedFabResetItem(
            interactionSource = interactionSelectRegionIcon,
            isSelectRegionHovered = isSelectRegionHovered,
            onResetHeartRatesRequested = onResetHeartRatesRequested,
            hoverSelectRegionIconColor = hoverSelectRegionIconColor,
            hrvGraphWidth = hrvGraphWidth,
            enter = enter,
            exit = exit,
        )
        HrvExtendedFabDetectItem(
            interactionSource = interactionSelectRegionIcon,
            isSelectRegionHovered = isSelectRegionHovered,
            onDetectRPeaksRequest = onDetectRPeaksRequest,
            hoverSelectRegionIconColor = hoverSelectRegionIconColor,
            hrvGraphWidth = hrvGraphWidth,
            enter = enter,
            exit = exit,
        )
        // The clear action exists only while a region is selected.
        AnimatedVisibility(visible = hasSelection, enter = enter, exit = exit) {
            HrvExtendedFabClearItem(
                interactionSource = interactionSelectRegionIcon,
                isSelectRegionHovered = isSelectRegionHovered,
                onClearSelectRegionRequest = onClearSelectRegionRequest,
                hoverSelectRegionIconColor = hoverSelectRegionIconColor,
                hrvGraphWidth = hrvGraphWidth,
                enter = enter,
                exit = exit,
            )
        }
    }
}

/**
 * Extended FAB with an info icon whose text slot holds the whole HrvFabContent row.
 */
@Composable
private fun HrvExtendedFab(
  minHeartRate: Int,
  meanHeartRate: Int,
  maxHeartRate: Int,
  hasSelection: Boolean,
  enter: EnterTransition,
  exit: ExitTransition,
  interactionSelectRegionIcon: MutableInteractionSource,
  isSelectRegionHovered: Boolean,
  onClearSelectRegionRequest: () -> Unit,
  onDetectRPeaksRequest: () -> Unit,
  onResetHeartRatesRequested: () -> Unit,
  hoverSelectRegionIconColor: Color,
  hrvGraphWidth: Dp,
) {
  // The button's own click does nothing; only the controls inside the text slot act, and the
  // height is fixed at 36 dp.
  ExtendedFloatingActionButton(
    onClick = {},
    text = {
      HrvFabContent(
        minHeartRate = minHeartRate,
        meanHeartRate = meanHeartRate,
        maxHeartRate = maxHeartRate,
        hasSelection = hasSelection,
        enter = enter,
        exit = exit,
        interactionSelectRegionIcon = interactionSelectRegionIcon,
        isSelectRegionHovered = isSelectRegionHovered,
        onResetHeartRatesRequested = onResetHeartRatesRequested,
        onDetectRPeaksRequest = onDetectRPeaksRequest,
        onClearSelectRegionRequest = onClearSelectRegionRequest,
        hoverSelectRegionIconColor = hoverSelectRegionIconColor,
        hrvGraphWidth = hrvGraphWidth,
      )
    },
    containerColor = MaterialTheme.colorScheme.primary,
    contentColor = MaterialTheme.colorScheme.onPrimary,
    icon = {
      Icon(
        imageVector = Icons.Default.Info,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onPrimary
      )
    },
    modifier = Modifier.height(36.dp),
  )
}
