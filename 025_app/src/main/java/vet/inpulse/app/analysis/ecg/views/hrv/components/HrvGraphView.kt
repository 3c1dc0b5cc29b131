package vet.inpulse.app.analysis.ecg.views.hrv.components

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
 * Holds only UI-local state (hover, scroll, gain override, sample scale) and forwards every other
 * value and callback unchanged to HrvGraphViewContent.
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
	onSelectRegionRequest: (IntRange) -> Unit,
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
	// Remembered so the same interaction source survives recomposition. A new source would drop
	// the current hover state.
	val interactionSelectRegionIcon = remember { MutableInteractionSource() }
	val isSelectRegionHovered by interactionSelectRegionIcon.collectIsHoveredAsState()
	val hoverSelectRegionIconColor = if (isSelectRegionHovered) {
		MaterialTheme.colorScheme.inversePrimary
	} else {
		MaterialTheme.colorScheme.onPrimary
	}
	val scope = rememberCoroutineScope()
	// Holds 0f until HrvGraphViewContent writes it. Creating it here keeps the value across
	// recompositions of the content.
	val pixelsPerSample = remember { mutableStateOf(0f) }
	// These transitions are built again on every composition rather than remembered. Each pairs a
	// fade with a horizontal size change.
	val enter: EnterTransition = fadeIn() + expandHorizontally()
	val exit: ExitTransition = fadeOut() + shrinkHorizontally()
	val scrollState = rememberScrollState()
	// The adapter is built on the same scrollState passed to the content, so the scrollbar and the
	// scrolled area stay in step.
	val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)

	// Selectors
	val selectorsColor = animateColorAsState(
		MaterialTheme.colorScheme.primary
	)

	val selectorsBackgroundColor = animateColorAsState(
		MaterialTheme.colorScheme.surface
	)
	// Keyed on gain, so a new gain value discards any local adjustment and restarts from that
	// gain's gainValue; between gain changes the value survives recomposition.
	val customEcgGain = remember(gain) { mutableFloatStateOf(gain.gainValue) }


	// Its receiver is passed down as boxScope, so the content can read the measured constraints.
	BoxWithConstraints(modifier = modifier) {

		HrvGraphViewContent(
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
			boxScope = this,
		)
	}
}

/**
 * HRV ECG chart with a horizontal scrollbar. While editRPeaks is on, a primary click asks for an R
 * peak at the clicked sample. A non-null indexToScroll scrolls that sample to the middle of the
 * viewport.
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
    val backColorMax = if (isDarkTheme) Color.Black else Color.White
    // At backgroundContrast 0 this is the theme background, and at 1 it is pure black (dark theme)
    // or pure white (light theme).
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

    // Dark theme inverts the contrast so grid lines stay visible on a dark background. For
    // example, minor 0.2 gives brightness 0.8.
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

    // Hue and saturation are zero, so the result is a gray whose brightness is the grid value.
    val gridColor: State<Color> = animateColorAsState(
        targetValue = HSV(0f, 0f, gridMinorValue.value, 1f).toColor()
    )
    val gridDivColor: State<Color> = animateColorAsState(
        targetValue = HSV(0f, 0f, gridMajorValue.value, 1f).toColor()
    )
    val markersColor = animateColorAsState(targetValue = MaterialTheme.colorScheme.primary)

    val verticalSquares = 11
    // 11 squares of 5 mm each gives a 55 mm vertical span.
    val verticalMillimeters = verticalSquares * 5

    val density = key(LocalDensity.current) { LocalDensity.current }
    // Starts at 0x0 until onChartSizeChanged reports the real size, so anything derived before the
    // first layout sees a zero-sized view.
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
        // The keys read the animated colors, so each animation frame of a color also rebuilds the
        // chart.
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
        // Resizes the scroll state with the current dimensions, so its bounds follow the new chart
        // or view size.
        resizeScroll2(readChartState(chartState), viewInfo.value.widthPx, viewInfo.value.heightPx)
    }

    // Created once and kept across recompositions.
    val app = remember { WaveformApp() }

    val rememberAdapterScroll = inpRememberWaveformScrollbarAdapter(waveformScrollState)

    // region Metrics
    val visibleFirstDownSampledAbsoluteIndex = remember(key1 = chartData, key2 = readChartState(chartState)) {
        derivedStateOf {
            // With no chart data the size is 0.
            val dataMaxSize = chartData?.data?.data?.maxSize ?: 0
            val horizontalScrollState = readChartState(chartState).horizontalScrollState
            // Without a horizontal scroll state both ends report 0, giving the range 0..0.
            if (horizontalScrollState != null) {
                getHorizontalStartVisibleIndex(
                    horizontalScrollState = horizontalScrollState,
                    dataSize = dataMaxSize,
                )
            } else {
                0
            }
        }
    }

    val visibleLastDownSampledAbsoluteIndex = remember(key1 = chartData, key2 = readChartState(chartState)) {
        derivedStateOf {
            val dataMaxSize = chartData?.data?.data?.maxSize ?: 0
            val horizontalScrollState = readChartState(chartState).horizontalScrollState
            if (horizontalScrollState != null) {
                getHorizontalEndVisibleIndex(
                    horizontalScrollState = horizontalScrollState,
                    dataSize = dataMaxSize,
                )
            } else {
                0
            }
        }
    }

    // Keyed on both ends, so the callback fires when either the first or the last visible index
    // moves.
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
        derivedStateOf {
            buildPixelsPerSample(verticalMillimeters, ecgSpeed, waveformsInfos, viewInfo)
        }
    }

    // A null selection maps absolute index 0.
    val selectionFirstDownSampledIndex = remember(key1 = selectionAbsoluteIndexes, key2 = waveformsInfos) {
        derivedStateOf {
            convertOriginalAbsoluteIndexToDownSampledIndex(
                absoluteIndex = selectionAbsoluteIndexes?.first ?: 0,
                waveformsInfos = waveformsInfos,
            )
        }
    }

    val visibleEndPx = remember(key1 = readChartState(chartState)) {
        derivedStateOf {
            // 0f when there is no horizontal scroll state.
            readChartState(chartState).horizontalScrollState?.let { getVisibleEndPx(it) } ?: 0f
        }
    }

    LaunchedEffect(key1 = readPixelsPerSample(pixelsPerSample)) {
        onPixelsPerSampleChanged(readPixelsPerSample(pixelsPerSample))
    }
    // endregion Metrics

    val clickState = remember { mutableStateOf(ClickState.Idle) }
    val clickedOffset = remember { mutableStateOf(Offset.Zero) }

    // While editing R peaks, a primary click is turned into the nearest down-sampled index
    LaunchedEffect(key1 = readClickState(clickState), key2 = editRPeaks) {
        if (editRPeaks) {
            when (readClickState(clickState)) {
                ClickState.Idle -> writeClickedOffset(clickedOffset, Offset.Zero)
                ClickState.PrimaryClicked -> {
                    // Converts the clicked x pixel into a sample offset from the first visible
                    // index. For example, x = 150 with 2.5 px per sample gives 60, and a first
                    // index of 1000 gives 1060.
                    val updatedIndex = (
                        (readClickedOffset(clickedOffset).x / readPixelsPerSample(pixelsPerSample)).roundToInt()
                            + readFirstIndex(visibleFirstDownSampledAbsoluteIndex)
                        )
                    onUpdateRIndexRequest(updatedIndex)
                    // Returning to Idle lets the next click change the key again and rerun this
                    // effect.
                    writeClickState(clickState, ClickState.Idle)
                }
                else -> { }
            }
        } else {
            // Outside edit mode, clicks are discarded.
            writeClickState(clickState, ClickState.Idle)
        }
    }

    // Scrolls so that the requested index sits in the middle of the viewport
    LaunchedEffect(key1 = indexToScroll) {
        // Null means no scroll is pending.
        if (indexToScroll == null) return@LaunchedEffect
        // Sample index times pixels per sample gives the pixel position. Subtracting half the
        // viewport centers it, then the offset is clamped to [0, max]. For example, index 400 at 2
        // px per sample is 800, and with a 600 px viewport the offset is 500. Index 100 would give
        // -100, which is clamped to 0.
        val postScrollIndex = (indexToScroll * readPixelsPerSample(pixelsPerSample)).roundToInt()
        val postScrollOffset = (postScrollIndex - waveformScrollState.viewportSize /2)
            .coerceIn(0, waveformScrollState.max)
        waveformScrollState.scrollTo(postScrollOffset)
    }

    val overscroll = rememberOverscrollEffect()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        EcgAnalysisKrafiksContainer(
            modifier = Modifier
                .fillMaxSize()
                .overscroll(overscroll)
                .background(color = MaterialTheme.colorScheme.background)
                .padding(bottom = inpLocalScrollbarStyle.current.thickness)
                .let {
                    // On desktop, vertical scroll input drives the same waveform scroll state as
                    // the horizontal scroll.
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
            app = app,
            viewState = readChartState(chartState),
            module = EcgAnalysisModules.HRV,
            drawFps = showFps,
            onTap = { offset ->
                onChartTapScroll(
                    waveformScrollState = waveformScrollState,
                    visibleEndPx = visibleEndPx,
                    pixelsPerSample = pixelsPerSample,
                    selectionFirst = selectionFirstDownSampledIndex,
                    offset = offset,
                )
            },
            getOnSizeChangedCallback = { size ->
                onChartSizeChanged(density, viewInfo, size)
            },
            onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
            pressedOffset = { offset ->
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

        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            isVertical = false
        )
    }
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
    // With no samples, the full-record fallback range 0..<totalSamples would be empty, so nothing
    // is drawn.
    if (waveformsInfos.totalSamples <= 0) return

    val exportHrvDataButtonStatus by remember(exportHrvDataState) {
        derivedStateOf {
            // Only Exporting shows progress; any other state, null included, leaves the button
            // idle.
            if (exportHrvDataState == ExportHrvDataState.Exporting) ButtonStatus.IN_PROGRESS else ButtonStatus.IDLE
        }
    }

    val hrvAbsoluteData by remember(hrvData, waveformsInfos) {
        derivedStateOf {
            hrvData.mapIndexed { waveformIdx, waveformHrvData ->
                waveformHrvData.map { hrvPoint ->
                    val absIndex = ListIndexAndRelativeIndex(
                        listIndex = waveformIdx,
                        index = hrvPoint.rIndex
                    ).toAbsolutIndex(
                        waveformsInfos.absoluteStartIndexes
                    )
                    // Each rIndex is rewritten from its waveform-relative index to an absolute
                    // sample index. This puts all waveforms on one x axis and lets them be
                    // filtered against absolute selections.
                    hrvPoint.copy(rIndex = absIndex)
                }
            }
        }
    }
    val selectedAbsoluteIndexes by remember(selectionAbsoluteIndexes, waveformsInfos) {
        derivedStateOf {
            // With no selection, the whole recording is the shown range.
            selectionAbsoluteIndexes ?: (0..<waveformsInfos.totalSamples)
        }
    }
    val visibleDataPoints by remember(hrvAbsoluteData, selectedAbsoluteIndexes) {
        derivedStateOf {
            val currentIndexes = selectedAbsoluteIndexes
            hrvAbsoluteData.flatten().filter { it.rIndex in currentIndexes }
        }
    }
    val bpmValues by remember(visibleDataPoints) {
        derivedStateOf {
            visibleDataPoints.map { point -> point.lastRRinMs.toBpm() }
        }
    }
    // When no beat falls in the shown range, the axis falls back to 40..140 bpm.
    val minBpm by remember(bpmValues) { derivedStateOf { bpmValues.minOrNull() ?: 40f } }
    val maxBpm by remember(bpmValues) { derivedStateOf { bpmValues.maxOrNull() ?: 140f } }
    val yAxisRange by remember(minBpm, maxBpm) {
        derivedStateOf {
            // With min 60 and max 100 the range is 40 and the padding is 8, giving 52..108. A lone
            // 80 bpm gets range 8 and padding 1.6, giving floor 78.4 to ceil 81.6, so 78..82.
            var range = maxBpm - minBpm
            // A single heart rate value would give an empty range
            if (range == 0f) range = maxBpm * 0.1f
            // The 1 bpm floor keeps the axis from collapsing when every beat reads 0 bpm.
            val padding = (range * 0.2f).coerceAtLeast(1f)

            IntRange(
                floor(minBpm - padding).roundToInt(),
                ceil(maxBpm + padding).roundToInt()
            )
        }
    }
    val (hrAxis, indexesAxis) = remember(yAxisRange, selectedAbsoluteIndexes) {
        val yLength = yAxisRange.last - yAxisRange.first
        // coerceIn(1, yLength) throws when yLength is below 1, so a zero-length range takes the
        // fixed 0..1 model instead. Otherwise the shortest zoom is 20% of the span, and the
        // longest is the whole span. For 52..108 the span is 56 and the shortest zoom is
        // ceil(11.2) = 12.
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
        // The same guard applies to the index axis, which has no maximum extent. For 0..9999 the
        // shortest zoom is 1999.8 rounded, which is 2000 samples.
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

    var viewSize by remember { mutableStateOf<SizeAndDensity?>(null) }
    val pixelsPerBpm by derivedStateOf {
        val currentViewSize = viewSize ?: return@derivedStateOf 0f
        val yRangeLength = yAxisRange.length()
        if (yRangeLength > 0) currentViewSize.heightPx.toFloat() / yRangeLength else 0f
    }
    val pixelsPerSample by derivedStateOf {
        // Before the first layout, one pixel per sample is assumed.
        val currentViewSize = viewSize ?: return@derivedStateOf 1f
        currentViewSize.widthPx.toFloat() / selectedAbsoluteIndexes.length()
    }

    val clickState = remember { mutableStateOf(ClickState.Idle) }
    val clickedOffset = remember { mutableStateOf(Offset.Zero) }
    val dragState = remember { mutableStateOf(DragState.Idle) }
    val selectionStart = remember { mutableStateOf(0f) }
    val selectionEnd = remember { mutableStateOf<Float?>(null) }
    val selectionDirection = remember { mutableStateOf<DragDirection?>(null) }
    val snackBarHostState = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    // The limit is in samples. The message shows it as whole seconds at the chart sampling
    // frequency.
    val selectionRangeLimit = 1000
    val selectionIsToSmall = stringResource(
        Res.string.selection_is_too_small,
        sampleIndexToDuration(
            selectionRangeLimit,
            waveformsInfos.chartSamplingFrequency
        ).inWholeSeconds
    )
    LaunchedEffect(clickState.value, waveformsInfos) {
        when (clickState.value) {
            ClickState.PrimaryClicked -> {
                val clickX = clickedOffset.value.x
                // A tap x is converted to an absolute sample by dividing by pixels per sample and
                // adding the start of the shown range. At 0.1 px per sample, x = 250 lands 2500
                // samples after the start. The callback receives the index converted to the
                // downsampled scale.
                val relativeClickedRIndex = (clickX / pixelsPerSample).roundToInt()
                val absoluteClickedRIndex = relativeClickedRIndex + selectedAbsoluteIndexes.first
                val absoluteDownSampledClickedRIndex =
                    convertOriginalAbsoluteIndexToDownSampledIndex(
                        absoluteClickedRIndex,
                        waveformsInfos
                    )
                onRIndexClicked(absoluteDownSampledClickedRIndex)
                // Returning to Idle changes the effect key, so the next tap restarts this effect.
                // Two taps in a row would otherwise leave the key unchanged.
                clickState.value = ClickState.Idle
            }

            ClickState.Idle -> {
                clickedOffset.value = Offset.Zero
            }

            else -> Unit
        }
    }
    LaunchedEffect(dragState.value) {
        when (dragState.value) {
            DragState.DragEnd -> {
                // 0 is the value the Idle branch resets to, so it is read as no drag having
                // started.
                if (selectionStart.value == 0f) {
                    dragState.value = DragState.Idle
                    return@LaunchedEffect
                }
                val relativeDragStartXIndex = (selectionStart.value / pixelsPerSample).roundToInt()
                val absoluteDragStartXIndex = relativeDragStartXIndex + selectedAbsoluteIndexes.first
                // Both ends are clamped so a pointer released outside the chart still maps inside
                // the shown range.
                val safeAbsoluteDragStartXIndex = absoluteDragStartXIndex.coerceIn(selectedAbsoluteIndexes)
                val relativeDragEndXIndex = ((selectionEnd.value ?: 0f) / pixelsPerSample).roundToInt()
                val absoluteDragEndXIndex = relativeDragEndXIndex + selectedAbsoluteIndexes.first
                val safeAbsoluteDragEndXIndex = absoluteDragEndXIndex.coerceIn(selectedAbsoluteIndexes)

                // Ordering the ends makes a right-to-left drag give the same range as a
                // left-to-right one.
                val firstIndex = min(safeAbsoluteDragStartXIndex, safeAbsoluteDragEndXIndex)
                val lastIndex = max(safeAbsoluteDragStartXIndex, safeAbsoluteDragEndXIndex)
                // Spans shorter than selectionRangeLimit samples are rejected with a snackbar
                // instead of being sent as a region request.
                if (lastIndex - firstIndex < selectionRangeLimit) {
                    scope.launch {
                        snackBarHostState.showSnackbar(
                            selectionIsToSmall
                        )
                    }
                    dragState.value = DragState.Idle
                    return@LaunchedEffect
                }
                onSelectRegionRequest(IntRange(firstIndex, lastIndex))
                // Every exit goes back to Idle, whose branch clears start, end and direction for
                // the next drag.
                dragState.value = DragState.Idle
            }

            DragState.DragCancel -> {
                // Only the end is dropped here; the Idle branch clears the rest.
                selectionEnd.value = null
                dragState.value = DragState.Idle
            }

            DragState.Idle -> {
                selectionStart.value = 0f
                selectionEnd.value = null
                selectionDirection.value = null
            }

            else -> Unit
        }
    }
    val hoverPosition = remember { mutableStateOf<Offset?>(null) }

    // This picks the point nearest the pointer in pixels, if it lies within 12 px. Squared
    // distances avoid a square root. It scans every point, including those whose x falls outside
    // the shown range.
    val hoveredHrvPoint by derivedStateOf {
        val currentHoverPosition = hoverPosition.value ?: return@derivedStateOf null
        // Before the first layout, pixelsPerBpm is 0, so no point can be hovered.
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
                // Screen y grows downward, so it is measured from the axis top. With top 108, 80
                // bpm and 5 px per bpm, this gives y = 140.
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
            // Milliseconds are shown only when the shown span is shorter than one second of
            // samples.
            selectedAbsoluteIndexes.length() < waveformsInfos.chartSamplingFrequency
        }
    }

    val useCabrera = koinInject<AppPreferences>().useCabreraSystem.collectAsState()
    val calculusLeadName by remember(calculusLead, useCabrera.value) {
        derivedStateOf {
            calculusLead.displayName(useCabrera = useCabrera.value)
        }
    }
    // Vertical scrolling is added on desktop only; horizontal scrolling applies on every platform.
    val platformModifier = if (NativePlatform.current is KotlinPlatform.Desktop) {
        modifier.inpScrollable(waveformScrollState, orientation = Orientation.Vertical)
    } else {
        modifier
    }
    ChartLayout(
        modifier = platformModifier.inpScrollable(waveformScrollState, orientation = Orientation.Horizontal),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = calculusLeadName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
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
        XYGraph(
            xAxisModel = indexesAxis,
            yAxisModel = hrAxis,
            modifier = Modifier
                .onSizeChanged { size ->
                    viewSize = SizeAndDensity(widthPx = size.width, heightPx = size.height, density = density)
                }
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = { offset ->
                            clickedOffset.value = offset
                            clickState.value = ClickState.PrimaryClicked
                        }
                    )
                }
        ) {
            // Each waveform gets its own line, so no segment joins the last beat of one waveform
            // to the first of the next. Bpm is rounded to fit the Int axis.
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
    // While dragging, the local value wins over incoming yValue updates.
    val hasMoved by derivedStateOf { dragState == DragState.Drag }

    // Follow the external value while the line isn't being dragged.
    LaunchedEffect(yValue, hasMoved) {
        if (!hasMoved) currentYValue = yValue
    }

    var accumulatedDragY by remember { mutableStateOf(0f) }
    // Captured at drag start so each shift is measured from a fixed base rather than added onto an
    // already rounded value.
    var initialDragY by remember { mutableStateOf(currentYValue) }

    LaunchedEffect(accumulatedDragY) {
        // Requiring pixelsPerBpm above zero avoids dividing by zero.
        if (canDrag && hasMoved && pixelsPerBpm > 0f) {
            val yShiftInBpm = accumulatedDragY / pixelsPerBpm
            // Position comes from the drag start plus the total drag distance, rounded once and
            // clamped to yAxisRange. Example: start 80, 45 px dragged, 3 px per bpm gives 80 + 15
            // = 95.
            val newYValue = (initialDragY + yShiftInBpm).roundToInt().coerceIn(yAxisRange)
            // Only a change in the rounded value fires onChange, so sub-bpm movement stays silent.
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

    // The symbol is drawn at both endpoints, giving a 24dp drag handle at each end.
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
                        // Keyed on canDrag, so the gesture handler restarts when dragging is
                        // turned on or off.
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
 * pixelsPerSample is not a key because the lambda reads its value on every call. A new state
 * object passed in would not replace the one already captured.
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
 * Keyed on the callback, so the HRV chart gets the same lambda instance until the callback itself
 * changes.
 */
@Composable
private fun forwardMinHeartRate(onMinHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMinHeartRateChanged) {
        { newBpm -> onMinHeartRateChanged(newBpm) }
    }

@Composable
private fun forwardMeanHeartRate(onMeanHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMeanHeartRateChanged) {
        { newBpm -> onMeanHeartRateChanged(newBpm) }
    }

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
    ecgChartData: OfflineEcgChartData,
    calculusLead: EcgLead,
    chartSelectedLead: EcgLead,
    leadItems: Set<EcgLead>,
    speed: EcgSpeed,
    currentHeartRate: Int?,
    indexToScroll: Int?,
    ecgChartVisibleIndexes: IntRange,
    exportHrvDataState: ExportHrvDataState,
    onUpdateRIndexAtVisibleIndex: (Int) -> Unit,
    waveformScrollState: WaveformScrollState,
    onUpdateEcgChartVisibleSamplesRange: (IntRange) -> Unit,
    onSelectRegionRequest: (IntRange?) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onScrollToIndexOnModuleRequest: (downSampledIndex: Int, ecgChartVisibleIndexes: Int) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    onEditModeChanged: (Boolean) -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    onResetHeartRatesRequested: () -> Unit,
    onExportHrvDataRequested: () -> Unit,
    enterTransition: EnterTransition,
    exitTransition: ExitTransition,
    scope: CoroutineScope,
    scrollState: ScrollState,
    hrvData: List<Int>,
    showFps: Boolean,
    interactionSelectRegionIcon: MutableInteractionSource,
    hoverSelectRegionIconColor: Color,
    boxWithConstraintsScope: BoxWithConstraintsScope,
    customEcgGain: MutableFloatState,
    pixelsPerSample: MutableState<Float>,
    selectorsColor: State<Color>,
    selectorsBackgroundColor: State<Color>,
    isSelectRegionHovered: State<Boolean>
) {
    // The end padding reserves room for the scrollbar so it does not cover content. Only compact
    // mode scrolls vertically. The weighted sections below need a bounded height, so in compact
    // mode they switch to fixed heights.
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
        // In full mode the ECG row and the HRV chart split the remaining height 1 : 1.5, so the
        // ECG row gets 40% of it.
        Row(
            modifier = if (isCompactMode) Modifier.fillMaxWidth().height(300.dp)
            else Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Children of this Box are drawn in order, so the selectors and the edit switch sit on
            // top of the chart.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The pixels-per-sample lambda is remembered without keys. It writes into the same
                // state that the scroll callback reads.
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

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    EcgSpeedSelectorView(
                        speed,
                        Modifier,
                        selectorsColor.value,
                        selectorsBackgroundColor.value,
                        onEcgSpeedChanged
                    )
                    EcgLeadSelectorView(
                        chartSelectedLead,
                        leadItems,
                        color = selectorsColor.value,
                        backgroundColor = selectorsBackgroundColor.value,
                        onEcgSelectedLeadChanged = onEcgSelectedLeadChanged
                    )
                }

                // Pinned to the top centre of the chart, on a translucent background so the
                // waveform stays visible underneath.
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

            // The slider writes the custom gain directly into the shared float state, which the
            // ECG chart reads on the next recomposition. The lower bound is one fiftieth of
            // GAIN_5's value and the upper bound is GAIN_40's value.
            VerticalSlider(
                customEcgGain.floatValue,
                remember(customEcgGain) { { newGain: Float -> customEcgGain.floatValue = newGain } },
                Modifier.padding(horizontal = 4.dp, vertical = 16.dp),
                valueRange = EcgGain.GAIN_5.gainValue / 50f..EcgGain.GAIN_40.gainValue
            )
        }

        HorizontalDivider()

        // Receives the same selection indexes and scroll state as the ECG chart, so picking a
        // point here scrolls the ECG chart to the matching sample.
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

        // The boolean tells the button whether a selection exists. The remembered lambda clears
        // the selection by requesting a null region. The available width comes from the enclosing
        // BoxWithConstraints.
        HrvExtendedFab(
            minHeartRate,
            meanHeartRate,
            maxHeartRate,
            analysisInterval.selectionAbsoluteIndexes != null,
            enterTransition,
            exitTransition,
            interactionSelectRegionIcon,
            isSelectRegionHovered.value,
            remember(onSelectRegionRequest) { { onSelectRegionRequest(null) } },
            onDetectRPeaksRequest,
            onResetHeartRatesRequested,
            hoverSelectRegionIconColor,
            boxWithConstraintsScope.maxWidth
        )
    }
}

/**
 * Scrolls the waveform to a down-sampled absolute index. The waveform scroll index counts from the
 * start of the current selection, so the target is first made relative to the selection's first
 * sample. Example: a selection starting at down-sampled index 1200 and a target of 1500 scroll to
 * relative index 300.
 */
private fun scrollToDownSampledIndex(
    analysisInterval: EcgHrvAnalysisInterval,
    waveformsInfos: AnalysisWaveformsInfos,
    scope: CoroutineScope,
    waveformScrollState: WaveformScrollState,
    pixelsPerSample: MutableState<Float>,
    downSampledAbsoluteIndex: Int
) {
    // With no selection, the offset is computed from original index 0.
    val originalFirstSampleSelectionIndex = analysisInterval.selectionAbsoluteIndexes?.first ?: 0
    val downSampledFirstSampleSelectionIndex =
        convertOriginalAbsoluteIndexToDownSampledIndex(originalFirstSampleSelectionIndex, waveformsInfos)
    val relativeIndexToScroll =
        downSampledAbsoluteIndex - downSampledFirstSampleSelectionIndex
    // pixelsPerSample is read when the coroutine runs, so it uses the chart's latest reported
    // scale.
    scope.launch {
        waveformScrollState.scrollToIndex(
            index = relativeIndexToScroll,
            pixelsPerSample = pixelsPerSample.value
        )
    }
}

private fun hrvGraphViewLambda1(isSelectRegionHoveredDelegate: State<Boolean>): Boolean {
    return isSelectRegionHoveredDelegate.value
}

private fun hrvGraphViewLambda3(pixelsPerSampleDelegate: MutableState<Float>): Float {
    return pixelsPerSampleDelegate.value
}

/**
 * Writing through the shared state lets every reader of pixels per sample pick up the new value.
 */
private fun hrvGraphViewLambda4(pixelsPerSampleDelegate: MutableState<Float>, value: Float) {
    pixelsPerSampleDelegate.value = value
}

private fun hrvGraphViewLambda5(selectorsColorDelegate: State<Color>): Color {
    return selectorsColorDelegate.value
}

private fun hrvGraphViewLambda6(selectorsBackgroundColorDelegate: State<Color>): Color {
    return selectorsBackgroundColorDelegate.value
}

/**
 * floatValue reads the primitive float directly instead of a boxed value.
 */
private fun hrvGraphViewLambda8(customEcgGainDelegate: MutableFloatState): Float {
    return customEcgGainDelegate.floatValue
}

private fun hrvGraphViewLambda9(customEcgGainDelegate: MutableFloatState, value: Float) {
    customEcgGainDelegate.floatValue = value
}

@Composable
private fun BoxWithConstraintsScope.hrvGraphViewLambda10(
    rememberAdapterScroll: InpVerticalScrollBar,
    waveformScrollState: WaveformScrollState,
    scope: CoroutineScope,
    scrollState: ScrollState,
    analysisInterval: EcgHrvAnalysisInterval,
    chartConfig: ChartSettingsData,
    calculusLead: EcgLead,
    hrvData: List<EcgHrvRegularResult>,
    minHeartRate: Int,
    meanHeartRate: Int,
    maxHeartRate: Int,
    editMode: Boolean,
    waveformsInfos: AnalysisWaveformsInfos,
    ecgChartVisibleIndexes: IntRange?,
    exportHrvDataState: ExportHrvDataState,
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
    customEcgGainDelegate: MutableFloatState,
    ecgChartData: OfflineEcgChartData,
    speed: EcgSpeed,
    currentHeartRateState: Int?,
    indexToScroll: Int?,
    showFps: Boolean,
    onUpdateRIndexRequest: (Int?) -> Unit,
    onEcgChartVisibleIndexesChanged: (IntRange) -> Unit,
    onScrollToIndexOnModuleRequest: (Long, Int?) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    pixelsPerSampleDelegate: MutableState<Float>,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    chartSelectedLead: EcgLead,
    leadItems: Set<EcgLead>,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    selectorsColorDelegate: State<Color>,
    selectorsBackgroundColorDelegate: State<Color>,
    onEditModeChanged: (Boolean) -> Unit,
    isSelectRegionHoveredDelegate: State<Boolean>
) {

    // Compact layout whenever the box is narrower than 880dp or shorter than 600dp.
    val compactMode by
    remember(maxWidth, maxHeight) {
        // maxWidth and maxHeight are not snapshot state, so the remember keys are what rebuild
        // this when the constraints change. Example: 900dp × 550dp is compact because the height
        // is under 600dp.
        derivedStateOf { !(maxWidth >= 880.dp && maxHeight >= 600.dp) }
    }

    // The content uses targetCompactMode, not compactMode, so each side of the transition keeps
    // the layout it was created for while animating.
    AnimatedContent(compactMode) { targetCompactMode ->
        hrvGraphViewLambda10_2(
            waveformScrollState,
            scope,
            scrollState,
            analysisInterval,
            chartConfig,
            calculusLead,
            hrvData,
            minHeartRate,
            meanHeartRate,
            maxHeartRate,
            editMode,
            waveformsInfos,
            ecgChartVisibleIndexes,
            exportHrvDataState,
            onSelectRegionRequest,
            onMinHeartRateChanged,
            onMeanHeartRateChanged,
            onMaxHeartRateChanged,
            onExportHrvDataRequested,
            enter,
            exit,
            interactionSelectRegionIcon,
            onDetectRPeaksRequest,
            onResetHeartRatesRequested,
            hoverSelectRegionIconColor,
            this@hrvGraphViewLambda10,
            customEcgGainDelegate,
            ecgChartData,
            speed,
            currentHeartRateState,
            indexToScroll,
            showFps,
            onUpdateRIndexRequest,
            onEcgChartVisibleIndexesChanged,
            onScrollToIndexOnModuleRequest,
            onScrollToIndexPerformed,
            pixelsPerSampleDelegate,
            onEcgSpeedChanged,
            chartSelectedLead,
            leadItems,
            onEcgSelectedLeadChanged,
            selectorsColorDelegate,
            selectorsBackgroundColorDelegate,
            onEditModeChanged,
            isSelectRegionHoveredDelegate,
            this,
            targetCompactMode
        )
    }

    // Placed after the animated content so the scrollbar is drawn above it at the end edge. It
    // only appears in compact mode.
    if (compactMode) InpScrollbarView(
        rememberAdapterScroll,
        modifier = Modifier
            .align(Alignment.CenterEnd),
        isVertical = true
    )


}

/**
 * Charts are built only once both measured dimensions are positive and data exists. Otherwise the
 * list is empty and nothing is drawn. R peaks and selection are hidden in this view.
 */
private fun hrvEcgChartViewLambda12_0(
    chartData: OfflineEcgChartData?,
    customEcgGain: Float,
    waveformsInfos: AnalysisWaveformsInfos,
    chartConfig: ChartSettingsData,
    ecgSignalColor: Color,
    ecgSpeed: EcgSpeed,
    ecgVerticalMm: Int,
    viewInfoDelegate: MutableState<SizeAndDensity>,
    ecgLabelColorDelegate: State<Color>,
    gridColorDelegate: State<Color>,
    gridDivColorDelegate: State<Color>,
    markersColorDelegate: State<Color>
) = if (
    hrvEcgChartViewLambda10(viewInfoDelegate).heightPx > 0 &&
    hrvEcgChartViewLambda10(viewInfoDelegate).widthPx > 0 &&
    chartData != null
) createOfflineMultiLeadEcgCharts(
    density = hrvEcgChartViewLambda10(viewInfoDelegate),
    data = listOf(chartData),
    ecgLabelColor = hrvEcgChartViewLambda1(ecgLabelColorDelegate),
    ecgSignalColor = ecgSignalColor,
    gridColor = hrvEcgChartViewLambda6(gridColorDelegate),
    gridDivColor = hrvEcgChartViewLambda7(gridDivColorDelegate),
    waveformsSpeed = ecgSpeed,
    ecgSamplingFrequency = waveformsInfos.chartSamplingFrequency,
    ecgGain = CustomEcgGain(customEcgGain),
    showLeadLabels = true,
    oneSecondEver = false,
    ecgVerticalMm = ecgVerticalMm,
    markersColor = hrvEcgChartViewLambda8(markersColorDelegate),
    showRPeaks = false,
    showSelection = false,
    chartThickness = chartConfig.chartThickness.value,
    pointThickness = chartConfig.pointMarkerThickness.value,
    pointColorOpacity = chartConfig.pointMarkerColorOpacity.value,
    lineThickness = chartConfig.lineMarkerThickness.value,
    lineColorOpacity = chartConfig.lineMarkerColorOpacity.value,
    areaColorOpacity = chartConfig.areaMarkerColorOpacity.value,
    gridThickness = chartConfig.gridThickness.value,
) else emptyList()

/**
 * onChartClicked is null because clicks are not routed through the waveform state. The background
 * color is converted to the four-float form the state takes.
 */
private fun hrvEcgChartViewLambda14_0(
    waveformScrollState: WaveformScrollState,
    chartDelegate: State<List<KrafiksChart>>,
    backgroundColorDelegate: State<Color>
) = WaveformViewState(
    charts = hrvEcgChartViewLambda13(chartDelegate),
    backgroundColor = hrvEcgChartViewLambda0(backgroundColorDelegate).toFloat4(),
    scrollState = waveformScrollState,
    onChartClicked = null,
)

/**
 * Returns 1f until the view has reported a positive height, so calculatePixelsPerSample is only
 * called with a measured container.
 */
private fun hrvEcgChartViewLambda23_0(
    ecgVerticalMm: Int,
    ecgSpeed: EcgSpeed,
    waveformsInfos: AnalysisWaveformsInfos,
    viewInfoDelegate: MutableState<SizeAndDensity>
): Float =
    if (hrvEcgChartViewLambda10(viewInfoDelegate).heightPx <= 0
    ) 1f else
        calculatePixelsPerSample(
            chartContainerHeight = hrvEcgChartViewLambda10(viewInfoDelegate).heightPx,
            chartVerticalMm = ecgVerticalMm,
            chartTimeBoxMm = ecgSpeed.speedValue,
            samplingRate = waveformsInfos.chartSamplingFrequency,
        )

/**
 * Maps a click to a sample index, or null when the click falls past the visible end of the
 * waveform. Example: x = 100px, scroll 400px, 2px per sample, first downsampled index 1000 gives
 * (100 + 400) / 2 = 250, so index 1250.
 */
private fun hrvEcgChartViewLambda38_1_0(
    waveformScrollState: WaveformScrollState,
    visibleEndPxDelegate: State<Float>,
    pixelsPerSampleDelegate: State<Float>,
    selectionFirstDownSampledIndexDelegate: State<Int>,
    clickedOffset: Offset
) = if (clickedOffset.x > hrvEcgChartViewLambda28(visibleEndPxDelegate)
) null else
    (
            (clickedOffset.x + waveformScrollState.scrollPosition) / hrvEcgChartViewLambda24(
                pixelsPerSampleDelegate
            )
            ).roundToInt() + hrvEcgChartViewLambda26(selectionFirstDownSampledIndexDelegate)

/**
 * Stores the new pixel size together with the current density. Chart building and
 * pixels-per-sample both read this value.
 */
private fun hrvEcgChartViewLambda38_2_0(
    density: Density,
    viewInfoDelegate: MutableState<SizeAndDensity>,
    it: IntSize
) = hrvEcgChartViewLambda11(
    viewInfoDelegate,
    SizeAndDensity(it.width, it.height, density)
)

@Composable
fun HrvEcgChartView(
    modifier: Modifier = Modifier,
    chartData: OfflineEcgChartData,
    chartConfig: ChartSettingsData,
    customGainValue: Float,
    ecgSpeed: EcgSpeed,
    waveformsInfos: AnalysisWaveformsInfos,
    currentHeartRateState: Int?,
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    editRPeaks: Boolean,
    showFps: Boolean,
    selectionAbsoluteIndexes: IntRange,
    onUpdateRIndexRequest: (Int) -> Unit,
    onVisibleDownSampledAbsoluteIndexesChanged: (IntRange) -> Unit,
    onPixelsPerSampleChanged: (Float) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, Int) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
) {
    // Theme
    // -----
    val backgroundColor by rememberUpdatedState(
        newValue = MutedStreamTheme.krafiksColors.backgroundColor
    )
    val ecgLabelColor by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.textColor)
    val gridMinorValue by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.minorGridValue)
    val gridMajorValue by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.majorGridValue)
    val gridColor by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.majorGridColor)
    val gridDivColor by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.minorGridColor)
    val markersColor by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.textColor)
    val ecgSignalColor = MutedStreamTheme.ecgColors.signal

    // View info
    // ---------
    var viewInfo by remember { mutableStateOf(SizeAndDensity()) }
    val density = LocalDensity.current

    // GRAPH INFOS
    // -----------
    // ECG CHARTS
    val chart by remember(chartData, chartConfig, customGainValue) {
        // Chart series are rebuilt only when the data, the settings or the gain change.
        derivedStateOf {
            getChartsFromOfflineEcgChartData(chartData, chartConfig, customGainValue, ecgSignalColor, markersColor)
        }
    }
    // ecg state
    val chartState by remember(ecgSpeed) {
        // Recomputed when ecgSpeed changes or when viewInfo or the grid values change, because
        // those are state reads inside derivedStateOf.
        derivedStateOf {
            calculateChartStateFromSizeAndDensity(
                viewInfo.heightPx,
                viewInfo.density,
                gridMinorValue = gridMinorValue,
                gridMajorValue = gridMajorValue,
                ecgSpeed = ecgSpeed
            )
        }
    }
    // Keyed only on ecgSpeed, but viewInfo is read inside derivedStateOf, so a new density
    // reported by the container also recomputes this.
    val pixelsPerSample by remember(ecgSpeed) {
        derivedStateOf {
            calculatePixelsPerSample(ecgSpeed, viewInfo.density, waveformsInfos.chartSamplingFrequency)
        }
    }
    // Scroll offset in pixels divided by pixels per sample, truncated. For example, a scroll of
    // 1000 px at 2.5 px per sample gives index 400.
    val visibleFirstDownSampledAbsoluteIndex by remember {
        derivedStateOf { (waveformScrollState.scrollPosition / pixelsPerSample).toInt() }
    }
    // Right edge of the view in downsampled samples. Continuing the example, a 500 px wide view
    // gives (1000 + 500) / 2.5 = 600.
    val visibleLastDownSampledAbsoluteIndex by remember {
        derivedStateOf { ((waveformScrollState.scrollPosition + viewInfo.widthPx) / pixelsPerSample).toInt() }
    }
    // The chart draws downsampled data, so the selection start is converted before it is passed
    // on.
    val selectionFirstDownSampledIndex by rememberUpdatedState(
        newValue = convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
            selectionAbsoluteIndexes,
            waveformsInfos
        ).first
    )
    // Sizes the highlight layer to the current chart width reported through viewInfo.
    val visibleEndPx by remember { derivedStateOf { viewInfo.widthPx } }
    var clickState by remember { mutableStateOf(ClickState.NoClick) }
    var clickedOffset by remember { mutableStateOf(Offset.Zero) }

    // EFFECTS
    // -------
    LaunchedEffect(visibleFirstDownSampledAbsoluteIndex, visibleLastDownSampledAbsoluteIndex) {
        onVisibleDownSampledAbsoluteIndexesChanged(
            visibleFirstDownSampledAbsoluteIndex..visibleLastDownSampledAbsoluteIndex
        )
    }
    LaunchedEffect(pixelsPerSample) {
        onPixelsPerSampleChanged(pixelsPerSample)
    }

    // UI MAIN GROUP
    // -------------
    EcgAnalysisKrafiksContainer(
        modifier = modifier,
        charts = chart,
        chartState = chartState,
        waveformScrollState = waveformScrollState,
        backgroundColor = backgroundColor,
        gridColor = gridColor,
        gridDivColor = gridDivColor,
        textColor = ecgLabelColor,
        markersColor = markersColor,
        clickState = clickState,
        clickedOffset = clickedOffset,
        selectionFirstIndex = selectionFirstDownSampledIndex,
        editRPeaks = editRPeaks,
        showFps = showFps,
        onUpdateRIndexRequest = onUpdateRIndexRequest,
        onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
        onViewInfoChanged = { viewInfo = it },
        onClick = {
            clickedOffset = it
            clickState = ClickState.PrimaryClicked
        },
    ) {
        CurrentHeartRateTextView(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            currentHeartRateState
        )

        ValueTriggeredRectEffect(
            Modifier
                .fillMaxHeight()
                .width(with(density) { visibleEndPx.toDp() }),
            indexToScroll,
            { value: Int ->
                // fixed-width highlight centered on the requested sample
                val selectionSize = 180f
                // Centres a 180 px box on the sample's on-screen x. For example, sample 400 at 2.5
                // px per sample with a scroll of 800 gives 1000 - 800 - 90 = 110, so the box spans
                // 110 to 290 px.
                val selectionXPosition =
                    value * pixelsPerSample - waveformScrollState.scrollPosition - selectionSize / 2f
                Rect(selectionXPosition, 0f, selectionXPosition + selectionSize, viewInfo.heightPx)
            },
            onScrollToIndexPerformed,
            ecgSignalColor
        )
    }
}

@Composable
fun HrvHeartRateVariabilityChartView(
    modifier: Modifier = Modifier,
    waveformsInfos: AnalysisWaveformsInfos,
    selectionAbsoluteIndexes: IntRange,
    isComputingVariability: Boolean,
    contentDescription: String,
    doOnHeartRateVariabilityShareClick: () -> Unit,
) {
    // STATES
    val selectedAbsoluteIndexes by rememberUpdatedState(newValue = selectionAbsoluteIndexes)

    // true when the selection covers less than five seconds
    val isSelectionTooShort by remember(waveformsInfos) {
        // selectedAbsoluteIndexes is updated state read inside derivedStateOf, so a new selection
        // re-evaluates this even though only waveformsInfos is a key.
        derivedStateOf {
            val downSampledAbsoluteIndexes = convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
                selectedAbsoluteIndexes,
                waveformsInfos
            )
            val initialDuration =
                sampleIndexToDuration(downSampledAbsoluteIndexes.first, waveformsInfos.chartSamplingFrequency)
            val finalDuration =
                sampleIndexToDuration(downSampledAbsoluteIndexes.last, waveformsInfos.chartSamplingFrequency)
            // Compares the time between the first and last downsampled selection samples against 5
            // seconds.
            finalDuration - initialDuration < 5.seconds
        }
    }

    val iconSize = 32.dp

    Row(modifier) {
        // Sharing is blocked while a computation runs and for selections shorter than 5 seconds.
        IconButton(
            onClick = doOnHeartRateVariabilityShareClick,
            enabled = !isSelectionTooShort && !isComputingVariability
        ) {
            Icon(
                Icons.Default.DriveFolderUpload,
                contentDescription,
                Modifier.size(iconSize)
            )
        }

        // The spinner shares the icon size so the row keeps a steady height while variability is
        // being computed.
        if (isComputingVariability) {
            CircularProgressIndicator(Modifier.size(iconSize))
        }
    }
}

@Composable
fun RowScope.ExportDataTooltip(
    iconSize: Dp,
) {
    val contentDescription = stringResource(Res.string.export_hrv_data)
    InpTooltipView(
        contentDescription = contentDescription,
    ) {
        ExportDataTooltipContent(
            contentDescription = contentDescription,
            iconSize = iconSize
        )
    }
}

@Composable
fun RowScope.ExportingDataTooltip(
    iconSize: Dp,
) {
    val contentDescription = stringResource(Res.string.exporting_hrv_data)
    InpTooltipView(
        contentDescription = contentDescription,
    ) {
        ExportingDataTooltipContent(iconSize)
    }
}

private fun formatTimeAt(
    waveformsInfos: AnalysisWaveformsInfos,
    showMilliseconds: State<Boolean>,
    absoluteIndex: Int,
): String {
    // The duration is computed with the chart sampling frequency, so the original index must first
    // be mapped to the downsampled scale.
    val absoluteDownSampledIndex = convertOriginalAbsoluteIndexToDownSampledIndex(
        absoluteIndex,
        waveformsInfos,
    )
    return sampleIndexToDuration(absoluteDownSampledIndex, waveformsInfos.chartSamplingFrequency)
        .toHoursMinutesSecondsString(showMilliseconds.shouldShowMilliseconds())
}

// Returns [index] as a plain label string.
private fun indexLabel(index: Int): String {
    return index.toString()
}

private fun onViewSizeChanged(
    density: Density,
    viewSize: MutableState<SizeAndDensity>,
    size: IntSize,
) {
    // Density is stored with the pixel size so later conversions use the density at measurement
    // time.
    viewSize.setViewSize(
        SizeAndDensity(
            width = size.width,
            height = size.height,
            density = density,
        )
    )
}

@Composable
private fun HoverableElementAreaScope.rPointSymbol(
    firstRAbsoluteIndex: Int,
    analysisColors: EcgAnalysisColors,
    chartConfig: ChartSettingsData,
    waveformsInfos: AnalysisWaveformsInfos,
    onRIndexClicked: (Int) -> Unit,
    point: Point<Int, Float>,
) {
    // Only the point at the first R index is filled with the line colour; the rest are white. Both
    // use the same marker opacity.
    val symbolFillColor = when (point.x.toInt() == firstRAbsoluteIndex) {
        true -> analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
        false -> Color.White.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
    }
    val symbolOutlineColor =
        analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
    // The symbol diameter is twice the marker thickness, e.g. a thickness of 4 gives 8.dp.
    Symbol(
        modifier = Modifier.clickable(onClick = remember(
            point,
            waveformsInfos,
            onRIndexClicked,
        ) {
            {
                // The callback receives the downsampled index, not the raw point x, so the caller
                // can use it directly with the chart's sample positions.
                val absoluteDownSampledIndex =
                    convertOriginalAbsoluteIndexToDownSampledIndex(
                        point.x.toInt(),
                        waveformsInfos,
                    )
                onRIndexClicked(absoluteDownSampledIndex)
            }
        }),
        shape = CircleShape,
        fillBrush = SolidColor(symbolFillColor),
        outlineBrush = SolidColor(symbolOutlineColor),
        size = (chartConfig.pointMarkerThickness.value * 2).dp
    )
}

private fun DrawScope.drawSelectionRange(
    selectionStart: MutableState<Float>,
    selectionEnd: MutableState<Float>,
) {
    // Without a selection end, nothing is drawn.
    val endValue = selectionEnd.selectionEndValue() ?: return

    // Clipping to the draw area keeps a selection that extends past the chart edges from painting
    // outside it.
    clipRect {
        // The rectangle spans the full chart height, and its width is the end minus the start
        // offset.
        drawRect(
            color = Color.Blue.copy(alpha = 0.3f),
            topLeft = Offset(
                selectionStart.selectionStartValue(),
                0f
            ),
            size = Size(
                endValue - selectionStart.selectionStartValue(),
                size.height
            )
        )
    }
}

@Composable
private fun tooltipText(
    tooltipPoint: HrvPoint,
) {
    // Both numbers come from the same RR interval, so the bpm and ms shown always describe the
    // same beat.
    val bpm = tooltipPoint.lastRRinMs.toBpm().roundToInt()
    val rrMs = tooltipPoint.lastRRinMs.roundToInt()
    Text(
        text = "$bpm bpm ($rrMs ms)",
        color = Color.Black,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Notifies the max HR changed
 *
 * @param onHeartRatesChanged The callback to notify
 * @param newBpm the new max HR
 */
private fun notifyMaxHeartRateChanged(onHeartRatesChanged: (Int) -> Unit, newBpm: Int) {
    // The callback gets only the value, so it cannot tell from the call which rate changed.
    onHeartRatesChanged(newBpm)
}

/**
 * Notifies the mean HR changed
 *
 * @param onHeartRatesChanged The callback to notify
 * @param newBpm the new mean HR
 */
private fun notifyMeanHeartRateChanged(onHeartRatesChanged: (Int) -> Unit, newBpm: Int) {
    onHeartRatesChanged(newBpm)
}

/**
 * Notifies the min HR changed
 *
 * @param onHeartRatesChanged The callback to notify
 * @param newBpm the new min HR
 */
private fun notifyMinHeartRateChanged(onHeartRatesChanged: (Int) -> Unit, newBpm: Int) {
    onHeartRatesChanged(newBpm)
}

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

// This file shows part of the HrvGraphView top-level helpers. This part holds the builder for a
// horizontal line annotation used by the heart rate variability chart.

// Draws a horizontal marker line at yValue, using the chart's marker opacity and thickness.
@Composable
private fun XYGraphScope<Int, Int>.putAnnotation(
    chartConfig: ChartSettingsData,
    yValue: Int,
    color: Color
) {
    // The opacity setting replaces the colour's own alpha rather than scaling it, and thickness is
    // read as dp, so the line keeps its width across screen densities.
    HorizontalLineAnnotation(
        yValue,
        LineStyle(
            brush = SolidColor(
                value = color.copy(chartConfig.lineMarkerColorOpacity.value)
            ),
            strokeWidth = chartConfig.lineMarkerThickness.value.dp
        )
    )
}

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

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside AnimatedVisibility
 * content.
 */
@Composable
private fun AnimatedVisibilityScope.hrvExtendedFabResetHrText(hoverSelectRegionIconColor: Color) =
    Text(
        text = stringResource(Res.string.reset_hr),
        color = hoverSelectRegionIconColor,
        style = MaterialTheme.typography.bodyMedium,
    )

@Composable
private fun AnimatedVisibilityScope.hrvExtendedFabDetectRPeaksText(hoverSelectRegionIconColor: Color) =
    Text(
        text = stringResource(Res.string.detect_r_peaks),
        color = hoverSelectRegionIconColor,
        style = MaterialTheme.typography.bodyMedium,
    )

/**
 * The icon is always shown, and the label joins it only at 820dp or wider: a 700dp graph shows
 * just the icon. A click anywhere in the row calls onClearSelectRegionRequest.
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
    // Hover and click share one interaction source, so the caller sees both through it. Hover
    // events are only emitted while isSelectRegionHovered is true, and indication = null means
    // clicks show no ripple.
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
            // This uses the icon's colour, so the two always change together.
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
    // Hover and click share the caller's interaction source, so the caller sees this row's hover
    // and press events together. Hover tracking is only enabled while isSelectRegionHovered is
    // true. indication = null draws no ripple on click.
    Row(
        modifier = Modifier
            .hoverable(interactionSource, isSelectRegionHovered)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onResetHeartRatesRequested),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The null contentDescription gives screen readers no label for this icon.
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
            // Passing this AnimatedVisibility scope lets the child animate with the same enter and
            // exit state. Below 820dp only the Refresh icon remains.
            HrvExtendedFabResetIcon(hoverSelectRegionIconColor = hoverSelectRegionIconColor, this)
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
    // This uses the same hover, click and ripple setup as the reset item, but the click runs
    // R-peak detection instead.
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
            // Below 820dp only the Troubleshoot icon shows. The child receives this scope so it
            // animates with the row's visibility.
            HrvExtendedFabDetectIcon(hoverSelectRegionIconColor = hoverSelectRegionIconColor, this)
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
        // The tooltip wraps the whole clear control, so hovering anywhere on it shows the
        // remove_selection text.
        HrvExtendedFabClearTooltip(
            interactionSource = interactionSource,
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
 * Wraps HrvFabContent in a primary-coloured extended FAB and passes every parameter through
 * unchanged, so the heart-rate figures, selection state, transitions and the three request
 * callbacks are all handled by the content.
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
  // The button's own click does nothing and its icon slot is empty; only the controls inside the
  // text slot act, and the height is fixed at 36 dp.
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
    icon = {},
    modifier = Modifier.height(36.dp),
  )
}

/**
 * A horizontal line across xValuesRange with a vertically draggable handle at its start. It
 * reports integer y values within yValuesRange.
 */
@Composable
internal fun DraggableHorizontalLine(
    initialValue: Int,
    key: Int,
    arrowColor: Color,
    lineColor: Color,
    primaryShape: Shape,
    modifier: Modifier,
    xValuesRange: ClosedRange<Float>,
    yValuesRange: ClosedRange<Int>,
    onLineReleased: (Int) -> Unit
): Unit {
    // All drag state is keyed on key only. A new initialValue under the same key keeps the current
    // position; only hasMoved is recomputed against it.
    var currentYValue by remember(key.toString()) {
        mutableStateOf(
            value = initialValue
        )
    }
    var dragState by remember(key.toString()) {
        mutableStateOf<DragState>(
            value = DragState.Idle,
            policy = referentialEqualityPolicy()
        )
    }
    // Keyed on initialValue as well, so after the caller adopts a released value as the new
    // initialValue, the handle returns to its idle colour.
    val hasMoved by remember(key.toString(), initialValue) {
        derivedStateOf {
            currentYValue != initialValue
        }
    }
    // Track accumulated drag for smooth dragging regardless of initial click position
    var accumulatedDragY by remember(key.toString()) {
        mutableStateOf(
            value = 0f
        )
    }
    // The value when the drag began. Each onDelta recomputes from this base plus the running total
    // instead of stepping from the current value, so rounding never compounds. For example, start
    // 80 and drag 12.4 px down: 80 - 12.4 = 67.6, which rounds to 68 before clamping. One pixel of
    // drag is one unit of y.
    var initialDragY by remember(key.toString()) {
        mutableStateOf(
            value = 0
        )
    }
    // The two points span the full x range at the current y. Only the first point draws a symbol,
    // which acts as the drag handle.
    val linePoints by remember(key.toString(), currentYValue) {
        derivedStateOf {
            listOf(
                Point<Int, Int>(
                    x = xValuesRange.start.toInt(),
                    y = currentYValue
                ),
                Point<Int, Int>(
                    x = xValuesRange.endInclusive.toInt(),
                    y = currentYValue
                )
            )
        }
    }
    // The series line is transparent; only the handle symbol is visible.
    LineSeries(
        data = linePoints,
        pixelOffsetOnLastPoint = 6.dp,
        lineColor = Color.Transparent,
        symbol = { xValue: Point<Int, Int> ->
            if (xValue.x <= xValuesRange.start) {
                // The handle uses arrowColor while dragging or once moved from initialValue, and
                // lineColor otherwise. On release the value is clamped to yValuesRange again and
                // reported through onLineReleased, even when it did not change.
                Box(
                    modifier = Modifier
                        .size(
                            size = 16.dp
                        )
                        .offset(
                            x = 2.dp
                        )
                        .then(
                            other = modifier
                        )
                        .background(
                            brush = Brush.horizontalGradient(
                                startX = 0.0f,
                                endX = 36.0f,
                                colors = listOf(
                                    if (dragState != DragState.Idle || hasMoved) arrowColor else lineColor,
                                    Color.Transparent
                                )
                            ),
                            shape = primaryShape
                        )
                        .draggable(
                            startDragImmediately = true,
                            onDragStarted = { offset ->
                                dragState = DragState.Active
                                initialDragY = currentYValue
                                accumulatedDragY = 0f
                            },
                            onDragStopped = { velocity ->
                                dragState = DragState.Idle
                                val snappedYValue = currentYValue.coerceIn(
                                    minimumValue = yValuesRange.start,
                                    maximumValue = yValuesRange.endInclusive
                                )
                                currentYValue = snappedYValue
                                onLineReleased(currentYValue)
                            },
                            state = rememberDraggableState(
                                onDelta = { delta ->
                                    accumulatedDragY += delta
                                    val yRange = yValuesRange.endInclusive - yValuesRange.start
                                    if (yRange == 0) {
                                        // With a single-value range there is nowhere to move, so
                                        // the line stays put. The delta has already been added to
                                        // accumulatedDragY by this point.
                                        return@rememberDraggableState
                                    }
                                    // Dragging downwards lowers the value
                                    val newYValueFloat = initialDragY.toFloat() - accumulatedDragY
                                    currentYValue = newYValueFloat
                                        .roundToInt()
                                        .coerceIn(
                                            minimumValue = yValuesRange.start,
                                            maximumValue = yValuesRange.endInclusive
                                        )
                                }
                            ),
                            orientation = Orientation.Vertical
                        )
                )
            }
        }
    )
}

@Composable
private fun DraggableHorizontalLineSymbol(
    canDrag: Boolean,
    dragState: MutableState<Boolean>,
    accumulatedDragY: MutableState<Float>,
    currentYValue: MutableState<Int>,
    initialDragY: MutableState<Float?>,
    xYGraphScope: HoverableElementAreaScope,
    point: Point
) {
    val size = 10.dp
    // Transparent fill with no outline draws nothing, so this symbol only serves as a hover and
    // drag target. takeIf drops the whole chain when dragging is off, including the full width,
    // 20.dp height and hover icon, not just the pointer handler.
    Symbol(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .customHoverIcon(
                    color = MaterialTheme.colorScheme.onSurface
                ).takeIf { canDrag }
                ?.let { modifier ->
                    modifier.pointerInput(
                        key1 = Unit,
                        block =
                            remember(canDrag) {
                                // Only reached when canDrag is true, so canDrag passed here is
                                // always true. The block is remembered per canDrag value.
                                DraggableHorizontalLinePointerBlock(
                                    canDrag = canDrag,
                                    dragState = dragState,
                                    accumulatedDragY = accumulatedDragY,
                                    currentYValue = currentYValue,
                                    initialDragY = initialDragY
                                )
                            }
                    )
                }
                // When dragging is disabled the symbol falls back to a plain modifier
                ?: Modifier,
        fillBrush = SolidColor(Color.Transparent),
        size = size,
        outlineBrush = null
    )
}
