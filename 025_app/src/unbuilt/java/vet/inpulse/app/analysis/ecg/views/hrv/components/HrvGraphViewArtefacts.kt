/*
 * Builds the Compose pieces of a heart-rate-variability screen: an ECG strip, a heart-rate graph
 * plotted per R peak, and draggable horizontal heart-rate lines. The ECG strip derives its scale,
 * visible sample range and chart list from the measured view size, and reports them to the caller
 * through callbacks. The HRV graph maps pointer positions to chart values, which drives hover
 * tooltips, a drag-to-select overlay and point clicks. State lives in Compose State and
 * MutableState holders that the composables create and pass to helpers; gesture handlers write
 * these holders and drawing code reads them. X positions move between original absolute sample
 * indexes and downsampled indexes through the shared conversion helpers.
 */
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
 * Reads the hover flag from its state holder. When this is called during composition or inside a
 * derivedStateOf, the read subscribes that scope to later changes.
 */
private fun hrvGraphViewLambda1(isSelectRegionHoveredDelegate: State<Boolean>): Boolean {
    return isSelectRegionHoveredDelegate.value
}

/**
 * Reads the current pixels-per-sample scale. Every horizontal sample-to-pixel conversion in the
 * ECG strip depends on this value.
 */
private fun hrvGraphViewLambda3(pixelsPerSampleDelegate: MutableState<Float>): Float {
    return pixelsPerSampleDelegate.value
}

/**
 * Writes a new scale into the shared holder. Any composition or derived state that read the old
 * value is invalidated and recomputes.
 */
private fun hrvGraphViewLambda4(pixelsPerSampleDelegate: MutableState<Float>, value: Float) {
    pixelsPerSampleDelegate.value = value
}

/**
 * Reads the colour used for the selectors. It is read on each call, so a theme change reaches the
 * caller on its next read.
 */
private fun hrvGraphViewLambda5(selectorsColorDelegate: State<Color>): Color {
    return selectorsColorDelegate.value
}

/**
 * Reads the background colour that sits behind the selectors.
 */
private fun hrvGraphViewLambda6(selectorsBackgroundColorDelegate: State<Color>): Color {
    return selectorsBackgroundColorDelegate.value
}

/**
 * Reads the custom gain as a primitive float. MutableFloatState stores the value without boxing
 * it.
 */
private fun hrvGraphViewLambda8(customEcgGainDelegate: MutableFloatState): Float {
    return customEcgGainDelegate.floatValue
}

/**
 * Stores a new custom gain value. Charts built from this gain are rebuilt only when code that read
 * the old value runs again.
 */
private fun hrvGraphViewLambda9(customEcgGainDelegate: MutableFloatState, value: Float) {
    customEcgGainDelegate.floatValue = value
}

/**
 * Builds the ECG chart list only when the view has a positive measured height and width and
 * chartData is present. Otherwise it returns an empty list, so nothing is built before the first
 * layout pass reports a size. The single data set is wrapped in a one-element list, and the gain
 * is wrapped in CustomEcgGain. Lead labels are shown, while R-peak markers and the selection
 * highlight are turned off. Every thickness and opacity value comes from chartConfig.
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
 * Bundles the charts, the background colour (converted to the four-float form the waveform view
 * expects) and the shared scroll state into one view state. Passing null for onChartClicked means
 * this view state carries no click handler.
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
 * Falls back to 1f while the measured height is zero or negative, so calculatePixelsPerSample is
 * only called once a real container height exists. Otherwise the scale comes from the container
 * height, the vertical millimetres, the speed's millimetre value and the chart sampling frequency.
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
 * Turns a click x position into a downsampled sample index. A click to the right of the visible
 * end returns null. Otherwise the method adds the scroll offset, divides by pixels per sample,
 * rounds, and adds the selection's first downsampled index. Example: x = 100, scroll = 300 and 2
 * px per sample give (100 + 300) / 2 = 200; with the selection starting at 1000, the result is
 * 1200.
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
 * Runs on each size change and pairs the new pixel size with the current density. This lets later
 * pixel and dp conversions use the density that was in effect when the size was measured.
 */
private fun hrvEcgChartViewLambda38_2_0(
    density: Density,
    viewInfoDelegate: MutableState<SizeAndDensity>,
    it: IntSize
) = hrvEcgChartViewLambda11(
    viewInfoDelegate,
    SizeAndDensity(it.width, it.height, density)
)

/**
 * Shows the ECG strip for the HRV view. Derived states turn the measured view size and scroll
 * position into charts, a chart state, pixels per sample and a visible downsampled index range.
 * Two effects report the visible range and the scale to the caller. Clicks inside the container
 * store their offset and mark the click state as primary-clicked.
 */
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
    // The minor and major grid values feed calculateChartStateFromSizeAndDensity. Because they are
    // read through rememberUpdatedState delegates inside derivedStateOf, theme changes to these
    // values are picked up without changing the remember key.
    val gridMinorValue by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.minorGridValue)
    val gridMajorValue by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.majorGridValue)
    val gridColor by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.majorGridColor)
    val gridDivColor by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.minorGridColor)
    val markersColor by rememberUpdatedState(newValue = MutedStreamTheme.krafiksColors.textColor)
    // This colour is a plain value, not a state. The chart's derivedStateOf captures it when the
    // remember block runs, so a later change to this colour alone does not rebuild the chart until
    // chartData, chartConfig or customGainValue changes.
    val ecgSignalColor = MutedStreamTheme.ecgColors.signal

    // View info
    // ---------
    var viewInfo by remember { mutableStateOf(SizeAndDensity()) }
    // Used only to convert the visible end in pixels into dp for the highlight overlay's width.
    val density = LocalDensity.current

    // GRAPH INFOS
    // -----------
    // ECG CHARTS
    val chart by remember(chartData, chartConfig, customGainValue) {
        // The block is recreated whenever chartData, chartConfig or the custom gain changes.
        // Inside it, markersColor is read through its delegate, so a marker colour change also
        // rebuilds the charts.
        derivedStateOf {
            getChartsFromOfflineEcgChartData(chartData, chartConfig, customGainValue, ecgSignalColor, markersColor)
        }
    }
    // ecg state
    val chartState by remember(ecgSpeed) {
        derivedStateOf {
            // Reading viewInfo inside the derived block means a new height or density from the
            // container recomputes the chart state, even though only ecgSpeed is a remember key.
            calculateChartStateFromSizeAndDensity(
                viewInfo.heightPx,
                viewInfo.density,
                gridMinorValue = gridMinorValue,
                gridMajorValue = gridMajorValue,
                ecgSpeed = ecgSpeed
            )
        }
    }
    // Keyed on ecgSpeed and waveformsInfos, and viewInfo is read inside derivedStateOf, so a new
    // density reported by the container also recomputes this.
    val pixelsPerSample by remember(ecgSpeed, waveformsInfos) {
        derivedStateOf {
            // Derived from the speed, the density and the sampling frequency. Every index-to-pixel
            // step below depends on it, including the visible range and the highlight position.
            calculatePixelsPerSample(ecgSpeed, viewInfo.density, waveformsInfos.chartSamplingFrequency)
        }
    }
    val visibleFirstDownSampledAbsoluteIndex by remember(ecgSpeed, waveformsInfos) {
        // The first visible downsampled index is the scroll offset divided by pixels per sample,
        // truncated. Example: a scroll of 1500 px at 3 px per sample gives index 500.
        derivedStateOf { (waveformScrollState.scrollPosition / pixelsPerSample).toInt() }
    }
    val visibleLastDownSampledAbsoluteIndex by remember(ecgSpeed, waveformsInfos) {
        // The last visible index adds the view width before dividing. Example: scroll 1500 px,
        // width 900 px and 3 px per sample give (1500 + 900) / 3 = 800, so the visible range is
        // 500..800.
        derivedStateOf { ((waveformScrollState.scrollPosition + viewInfo.widthPx) / pixelsPerSample).toInt() }
    }
    // Converts the selection from original absolute indexes to downsampled ones and keeps only its
    // first index. The container uses that index as the origin of the selection inside the chart.
    val selectionFirstDownSampledIndex by rememberUpdatedState(
        newValue = convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
            selectionAbsoluteIndexes,
            waveformsInfos
        ).first
    )
    // The visible end is the full measured width, so the highlight overlay spans the whole strip
    // horizontally.
    val visibleEndPx by remember { derivedStateOf { viewInfo.widthPx } }
    // Starts with no click. The container's onClick sets the offset first and then marks the state
    // as primary-clicked, so a reader that sees the click state change also sees the matching
    // offset.
    var clickState by remember { mutableStateOf(ClickState.NoClick) }
    var clickedOffset by remember { mutableStateOf(Offset.Zero) }

    // EFFECTS
    // -------
    LaunchedEffect(visibleFirstDownSampledAbsoluteIndex, visibleLastDownSampledAbsoluteIndex) {
        onVisibleDownSampledAbsoluteIndexesChanged(
            visibleFirstDownSampledAbsoluteIndex..visibleLastDownSampledAbsoluteIndex
        )
    }
    // Reports each new scale upward, for example after a speed change or after the container
    // reports a new density.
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
        // The current heart rate is drawn over the chart in the bottom-start corner, with 16 dp
        // horizontal and 8 dp vertical padding.
        CurrentHeartRateTextView(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            currentHeartRateState
        )

        // Draws a rectangle effect over the full height and the visible width whenever
        // indexToScroll carries a value. After it runs, onScrollToIndexPerformed is called, and
        // the ECG signal colour tints the rectangle.
        ValueTriggeredRectEffect(
            Modifier
                .fillMaxHeight()
                .width(with(density) { visibleEndPx.toDp() }),
            indexToScroll,
            { value: Int ->
                // fixed-width highlight centered on the requested sample
                val selectionSize = 180f
                // Places a 180 px wide box centred on the requested sample's on-screen x. Example:
                // sample 400 at 2 px per sample with a scroll of 500 gives 800 - 500 - 90 = 210,
                // so the box spans 210..390 px.
                val selectionXPosition =
                    value * pixelsPerSample - waveformScrollState.scrollPosition - selectionSize / 2f
                // The rectangle covers the whole measured height of the view.
                Rect(selectionXPosition, 0f, selectionXPosition + selectionSize, viewInfo.heightPx)
            },
            onScrollToIndexPerformed,
            ecgSignalColor
        )
    }
}

/**
 * Shows the HRV share button and, while the variability is being computed, a progress indicator
 * next to it. The button is disabled when the selection is shorter than five seconds or a
 * computation is running.
 */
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
        // The selection is read through an updated-state delegate, so a new selection recomputes
        // this flag even though waveformsInfos is the only remember key.
        derivedStateOf {
            // Converts the selected original indexes to downsampled indexes before turning them
            // into durations at the chart sampling frequency.
            val downSampledAbsoluteIndexes = convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes(
                selectedAbsoluteIndexes,
                waveformsInfos
            )
            val initialDuration =
                sampleIndexToDuration(downSampledAbsoluteIndexes.first, waveformsInfos.chartSamplingFrequency)
            val finalDuration =
                sampleIndexToDuration(downSampledAbsoluteIndexes.last, waveformsInfos.chartSamplingFrequency)
            // Compares the span of the selection with five seconds. Example: durations of 12 s and
            // 15 s give a 3 s span, so the selection is too short and the button stays disabled.
            finalDuration - initialDuration < 5.seconds
        }
    }

    // The same 32 dp size is used for both the icon and the progress indicator, so the row keeps
    // its layout while the indicator appears.
    val iconSize = 32.dp

    Row(modifier) {
        // Clicks reach the callback only when the selection is long enough and no computation is
        // running.
        IconButton(
            onClick = doOnHeartRateVariabilityShareClick,
            enabled = !isSelectionTooShort && !isComputingVariability
        ) {
            // The caller's contentDescription labels the icon for accessibility.
            Icon(
                Icons.Default.DriveFolderUpload,
                contentDescription,
                Modifier.size(iconSize)
            )
        }

        if (isComputingVariability) {
            // Shown beside the button only while the computation runs, and removed from
            // composition once isComputingVariability becomes false.
            CircularProgressIndicator(Modifier.size(iconSize))
        }
    }
}

@Composable
fun RowScope.ExportDataTooltip(
    iconSize: Dp,
) {
    // The same string is used as the tooltip label and is passed to the content as its
    // description, so both always match.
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
    // Uses the "exporting" string while an export is in progress. The content receives only the
    // icon size.
    val contentDescription = stringResource(Res.string.exporting_hrv_data)
    InpTooltipView(
        contentDescription = contentDescription,
    ) {
        ExportingDataTooltipContent(iconSize)
    }
}

/**
 * Formats an original absolute sample index as a time string. The index is first converted to its
 * downsampled index, then to a duration at the chart sampling frequency, and then formatted. The
 * millisecond flag decides whether milliseconds are included.
 */
private fun formatTimeAt(
    waveformsInfos: AnalysisWaveformsInfos,
    showMilliseconds: State<Boolean>,
    absoluteIndex: Int,
): String {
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

/**
 * Pairs the measured IntSize with the current density and stores the result through setViewSize.
 * Readers of that holder can then convert between pixels and dp using the same density.
 */
private fun onViewSizeChanged(
    density: Density,
    viewSize: MutableState<SizeAndDensity>,
    size: IntSize,
) {
    viewSize.setViewSize(
        SizeAndDensity(
            width = size.width,
            height = size.height,
            density = density,
        )
    )
}

/**
 * Draws one clickable circle for an HRV point. Clicking it reports the point's x, converted from
 * an original absolute index to a downsampled index.
 */
@Composable
private fun HoverableElementAreaScope.rPointSymbol(
    firstRAbsoluteIndex: Int,
    analysisColors: EcgAnalysisColors,
    chartConfig: ChartSettingsData,
    waveformsInfos: AnalysisWaveformsInfos,
    onRIndexClicked: (Int) -> Unit,
    point: Point<Int, Float>,
) {
    // The first R point of a series is filled with the HRV line colour, and every other point is
    // filled with white. Both use the configured marker opacity, so the first point stands out
    // from the rest.
    val symbolFillColor = when (point.x.toInt() == firstRAbsoluteIndex) {
        true -> analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
        false -> Color.White.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
    }
    // The outline uses the HRV line colour at marker opacity for every point, filled or not.
    val symbolOutlineColor =
        analysisColors.hrvLine.copy(alpha = chartConfig.pointMarkerColorOpacity.value)
    // The click lambda is remembered and keyed on the point, waveformsInfos and the callback. It
    // is rebuilt only when one of these changes, not on every recomposition. The symbol's diameter
    // is twice the configured point marker thickness, in dp.
    Symbol(
        modifier = Modifier.clickable(onClick = remember(
            point,
            waveformsInfos,
            onRIndexClicked,
        ) {
            {
                // The point's x is an original absolute index. It is converted here because the
                // callback expects a downsampled index.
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
    // Draws nothing until a selection end exists. While no drag has produced an end value, the
    // method returns early.
    val endValue = selectionEnd.selectionEndValue() ?: return

    // With no bounds given, clipRect clips to the whole draw area, so the rectangle cannot paint
    // outside the canvas.
    clipRect {
        // Fills from the selection start to the selection end across the full canvas height, in
        // translucent blue at 30% alpha.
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
    // The tooltip shows the heart rate derived from the last RR interval, rounded to whole beats
    // per minute.
    val bpm = tooltipPoint.lastRRinMs.toBpm().roundToInt()
    val rrMs = tooltipPoint.lastRRinMs.roundToInt()
    // The text combines both values. For example, a toBpm result of 120 and an RR of 500 ms are
    // shown as "120 bpm (500 ms)".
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
    // Passes the value through unchanged, with no clamping or filtering. The three notify helpers
    // behave the same way and differ only in which value the caller means.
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
    // The visible ECG range arrives as downsampled indexes. It is converted back to original
    // indexes, because the HRV points below are plotted with their original rIndex as x.
    val ecgChartVisibleAbsoluteIndexes = convertDownSampledAbsoluteIndexesToOriginalAbsoluteIndexes(
        ecgChartVisibleDownSampledAbsoluteIndexes,
        waveformsInfos
    )
    // Two points at the top of the y range, at the first and last visible indexes, are filled down
    // to a baseline at the bottom of the y range. This shades the span the ECG strip currently
    // shows. Example: a visible range of 2000..4000 with a y range of 40..200 shades the rectangle
    // from x 2000 to 4000 and from y 40 to 200.
    val areaPoints = listOf(
        Point(ecgChartVisibleAbsoluteIndexes.first, yAxisRangeValue(yAxisRange).last),
        Point(ecgChartVisibleAbsoluteIndexes.last, yAxisRangeValue(yAxisRange).last)
    )
    xyGraph.AreaPlot(
        areaPoints,
        AreaBaseline.ConstantLine(yAxisRangeValue(yAxisRange).first),
        AreaStyle(
            brush = SolidColor(MaterialTheme.colorScheme.primary),
            alpha = chartConfig.areaMarkerColorOpacity.value
        )
    )
    // Each annotation is drawn only when its heart rate is known, in the order max, mean, min,
    // each in its legend colour.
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
        // Each inner list is plotted as its own line, so points from different lists are never
        // joined by a segment. Empty inner lists are skipped.
        if (hrvAbsoluteData.value.isNotEmpty()) {
            hrvAbsoluteData.value.forEachIndexed { _, hrv ->
                if (hrv.isNotEmpty()) {
                    // The first point's R index is passed to the symbol renderer, which can then
                    // draw the first beat of each series differently.
                    val firstRAbsoluteIndex = hrv.first().rIndex

                    // Destructuring takes the R index and the last RR interval from each point.
                    // The y value is the RR converted to bpm and rounded to an Int.
                    val linePoints = hrv.map { (rIndex, lastRinMs) ->
                        Point(rIndex, lastRinMs.toBpm().roundToInt())
                    }
                    // The line colour uses the line marker opacity, while the stroke width comes
                    // from the chart thickness setting.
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
                // Listens for raw pointer events for as long as the handler is active. A press
                // stores the first pointer's position and sets clickState to true; this block
                // never resets it. Because the handler is keyed on Unit, it keeps the state
                // holders from its first composition.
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
                // Each gesture starts by resetting the selection to a zero-length span at the
                // press point and clearing the direction. It then marks the drag state as
                // dragging, so the hover tooltip is hidden while selecting.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    selectionStart.value = down.position
                    selectionEnd.value = down.position
                    selectionDirection.value = null
                    dragState.value = DragState.Dragging

                    val startId = down.id
                    // Follows only the pointer that went down first. The drag ends when that
                    // pointer is lifted or the gesture is cancelled.
                    drag(startId) { change ->
                        // Define a direção do drag pelo primeiro movimento
                        if (selectionDirection.value == null) {
                            val delta = change.position - down.position
                            // The first movement fixes the direction for the rest of the gesture.
                            // Example: a delta of (10, 4) is horizontal, and (3, 9) is vertical.
                            // Equal magnitudes count as horizontal.
                            selectionDirection.value = if (abs(delta.x) >= abs(delta.y)) {
                                DragDirection.Horizontal
                            } else {
                                DragDirection.Vertical
                            }
                        }
                        // Updates the selection end on every move and consumes the change, so
                        // later handlers can see that this movement was already used.
                        selectionEnd.value = change.position
                        change.consume()
                    }
                    // Runs after the drag loop returns, whether it ended by lift or by cancel.
                    dragState.value = DragState.Completed
                }
            }
            // Captura a posição do mouse para o tooltip
            .pointerInput(Unit) {
                // A separate loop tracks the hover position for the tooltip. Moves store the first
                // pointer's position, and an exit clears it, which hides the tooltip.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        when (event.type) {
                            PointerEventType.Move -> {
                                hoverPosition.value = event.changes.first().position
                            }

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
    // The tooltip appears only when there is a hovered point, a pointer position, and the drag
    // state is Idle. Completed or Dragging states keep it hidden.
    if (tooltipPoint != null && tooltipPos != null && dragState.value == DragState.Idle) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Offsets the tooltip 12 dp right of and 32 dp above the pointer, so it does not sit
            // under the cursor.
            Box(
                modifier = Modifier.offset(
                    x = with(LocalDensity.current) { tooltipPos.x.toDp() + 12.dp },
                    y = with(LocalDensity.current) { tooltipPos.y.toDp() - 32.dp }
                )
            ) {
                // The tooltip surface uses the surface-container colour, with the point-specific
                // text as its content.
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
    // The draggable lines are built only when a positive pixels-per-bpm scale exists. That scale
    // is needed to turn vertical drag pixels into heart-rate steps.
    if (pixelsPerBpm.value > 0.0F) {
        // Each line starts at its current heart rate and is limited to the y-axis range. Its
        // colour is the legend colour at line marker opacity, and editing is allowed only when
        // editHeartRate is true.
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
        // Same setup as the max line, with the mean legend colour and the mean callback.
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
        // Same setup again for the minimum line, reporting through the min callback.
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
    // The colour copy sets only the alpha channel to the line marker opacity. The stroke width
    // comes from the line marker thickness.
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
 * Renders the HRV graph card: a header with the title and an export button, and an XYGraph with
 * drift lines, step-based heart-rate plotting, a hover marker and a draggable handle on the
 * selection. The hovered point is derived from the pointer position and the measured size, using
 * the same pixel layout constants that pixelsPerBpm uses.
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
    // Density turns the fixed dp margins below into pixels for the hover hit test and the bpm
    // scale.
    val density = LocalDensity.current
    // Starts at zero size. Both the hover lookup and pixelsPerBpm treat a zero size as unmeasured
    // and fall back accordingly.
    val viewSize = remember { mutableStateOf(IntSize(0, 0)) }
    val clickedOffset = remember { mutableStateOf<Offset?>(null) }
    val clickState = remember { mutableStateOf(false) }
    // The selection start and end are pixel x positions, and both stay null until a selection
    // exists.
    val selectionStart = remember { mutableStateOf<Float?>(null) }
    val selectionEnd = remember { mutableStateOf<Float?>(null) }
    // The drag flag and the direction start empty and unset. The hover position stays null while
    // the pointer is outside the graph.
    val selectionDirection = remember { mutableStateOf<String?>(null) }
    val dragState = remember { mutableStateOf(false) }
    val hoverPosition = remember { mutableStateOf<Offset?>(null) }
    // Recomputes when the visible range, the min or max heart rate, or the y axis changes, through
    // the remember keys. It also recomputes when the hover position, view size or data change,
    // because it reads those states.
    val hoveredHrvPoint = remember(ecgChartVisibleDownSampledAbsoluteIndexes, minHeartRate, maxHeartRate, hrAxis) {
        derivedStateOf {
            // Returns null when there is no pointer, the view is unmeasured, or either the max or
            // the min heart rate is unknown.
            val hoverOffset = hoverPosition.value ?: return@derivedStateOf null
            if (viewSize.value.width <= 0 || viewSize.value.height <= 0) return@derivedStateOf null
            val maxHr = maxHeartRate ?: return@derivedStateOf null
            val minHr = minHeartRate ?: return@derivedStateOf null
            val xMin = ecgChartVisibleDownSampledAbsoluteIndexes.first.toFloat()
            val xMax = ecgChartVisibleDownSampledAbsoluteIndexes.last.toFloat()
            // The x span is kept at 1 or more, so a visible range of a single index still maps
            // pixels to a valid position.
            val range = (xMax - xMin).coerceAtLeast(1f)
            // The plot width leaves 60 dp of the view outside the plot and never drops below 1 px.
            val plotW = (viewSize.value.width.toFloat() - with(density) { 60.dp.toPx() }).coerceAtLeast(1f)
            // The pointer x is shifted left by 10 dp and clamped to the plot, so positions in the
            // margins map to the nearest edge.
            val graphX = (hoverOffset.x - with(density) { 10.dp.toPx() }).coerceAtLeast(0f).coerceAtMost(plotW)
            // Maps the pixel position linearly onto indexes. Example: xMin 1000, xMax 3000, plotW
            // 800 and graphX 200 give 1000 + 0.25 * 2000 = 1500.
            val chartX = xMin + (graphX / plotW) * range
            // Picks the visible point whose R location is closest in x to the pointer. Points
            // outside the visible range are never candidates, and no candidate gives null.
            val rr12 = hrvAbsoluteData.value
                .filter { it.absoluteRRLocation.toFloat() in xMin..xMax }
                .minByOrNull { kotlin.math.abs(it.absoluteRRLocation - chartX) }
            if (rr12 == null) return@derivedStateOf null
            var rhr = 0f
            // The vertical space excludes 40 dp, and the point's row starts 10 dp below the top.
            val canvasHeight = viewSize.value.height.toFloat() - with(density) { 40.dp.toPx() }
            val graphYStart = with(density) { 10.dp.toPx() }
            if (canvasHeight > 0) {
                // Converts the point's heart rate to a pixel row, measured from the top. Example:
                // axis 40..200, heart rate 120 and a canvas height of 320 give (200 - 120) / 160 *
                // 320 = 160 px, plus the 10 dp offset.
                rhr = (((hrAxis.maxValue - rr12.relativeRoundedHr).toFloat() / (hrAxis.maxValue - hrAxis.minValue)) * canvasHeight + graphYStart)
            }
            // The nearest-by-x point is returned only when the pointer is within 12dp of its row, so
            // points above the max or below the min heart-rate line can be hovered too.
            if (kotlin.math.abs(hoverOffset.y - rhr) <= with(density) { 12.dp.toPx() }) rr12 else null
        }
    }
    // Pixels per bpm use the same 40 dp-reduced height as the hover lookup. Example: a height of
    // 320 px on a 40..200 axis gives 2 px per bpm. The value is 1f until a positive height is
    // measured.
    val pixelsPerBpm = derivedStateOf {
        val canvasHeight = viewSize.value.height.toFloat() - with(density) { 40.dp.toPx() }
        if (canvasHeight > 0) canvasHeight / (hrAxis.maxValue - hrAxis.minValue).toFloat() else 1f
    }

    // The header holds the title and the export button. The body holds the graph, and hazeState is
    // passed through to the card.
    GraphCard(
        modifier = modifier,
        hazeState = hazeState,
        header = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title shows the calculation lead's name in square brackets after the HRV
                // label.
                Text(
                    text = stringResource(Res.string.heart_rate_variability) + " [" + calculusLeadName.value + "]",
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                val iconSize = 18.dp
                // The button's look follows the export status. An 18 dp spinner replaces the
                // download icon while loading.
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
                // X labels show time relative to the recording, with milliseconds only when the
                // flag is set, and the x-axis title gains a ":ms" part under the same condition. Y
                // labels are blank. Every grid line style reads chartSettings with !!, so it must
                // hold a value before this composes.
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
                    // Keeps only the points inside the visible downsampled range and reduces each
                    // to a pair of R location and rounded heart rate. Both plots below share this
                    // list.
                    it.absoluteRRLocation in ecgChartVisibleDownSampledAbsoluteIndexes
                }.map {
                    Pair(it.absoluteRRLocation, it.relativeRoundedHr)
                }).let {
                        // Drift lines are drawn against the min, mean and max heart rates over the
                        // visible x range and the y range converted to ints. They use diagonal
                        // lines and a tolerance of 2.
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
                    // Draws the visible pairs as a step-based heart-rate plot. Individual points
                    // are shown only when fewer than 100 are visible, to keep dense data readable.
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
                    // A small marker is drawn on the hovered point only when editing is enabled.
                    // Its drag callback ignores every event.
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
                    // A larger handle appears only when there is a selection and editing is
                    // enabled. It is placed on the selected point closest to the middle of the
                    // selection.
                    val selectedRange = selectedAbsoluteIndexes.value as IntRange
                    
                    // Find HRV data points within selected range
                    val relativePoints = hrvAbsoluteData.value.filter {
                        // Only points whose R location falls inside the selected range are
                        // candidates for the handle.
                        it.absoluteRRLocation in selectedRange
                    }
                    
                    if (relativePoints.isNotEmpty()) {
                        // Find the middle point using absolute mid of selection range
                        val absoluteMid = (selectedRange.first + selectedRange.last) / 2
                        // Uses the point nearest the midpoint of the selection range. Example: a
                        // selection of 1000..3000 has its midpoint at 2000, so the point closest
                        // to 2000 carries the handle.
                        val middlePoint = relativePoints.minByOrNull {
                            abs(it.absoluteRRLocation - absoluteMid)
                        }?: relativePoints[relativePoints.size / 2]
                        val midX = middlePoint.absoluteRRLocation.toFloat()
                        val midY = middlePoint.relativeRoundedHr
                        // This threshold is the last visible index minus a tenth of it, using
                        // integer division. Example: a last index of 5000 gives 5000 - 500 = 4500.
                        val xHandleRange = ecgChartVisibleDownSampledAbsoluteIndexes
                            .last.minus(ecgChartVisibleDownSampledAbsoluteIndexes.last / 10)
                        // The drag position is passed to HeartRateLineConfig to work out a new
                        // minimum heart rate, with 0 used when none is known. The min callback
                        // fires only when the inner condition holds.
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
 * Draws an invisible line across the x range at the current value, with a gradient handle at its
 * start that drags vertically. Values are clamped to the y range while dragging and again on
 * release, and only the release reports the value through onLineReleased. All local state is keyed
 * on key, so a new key resets it.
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
    // Seeded from initialValue only when the key changes. A new initialValue with the same key
    // keeps the current position.
    var currentYValue by remember(key.toString()) {
        mutableStateOf(
            value = initialValue
        )
    }
    // With referential equality, any assignment of a different instance counts as a change, even
    // if the two states would compare as equal.
    var dragState by remember(key.toString()) {
        mutableStateOf<DragState>(
            value = DragState.Idle,
            policy = referentialEqualityPolicy()
        )
    }
    // Because initialValue is also a key, the comparison is rebuilt against the new starting value
    // whenever the caller passes one.
    val hasMoved by remember(key.toString(), initialValue) {
        derivedStateOf {
            currentYValue != initialValue
        }
    }
    // Track accumulated drag for smooth dragging regardless of initial click position
    var accumulatedDragY by remember(key.toString()) {
        // The drag total is reset to zero at each drag start. Adding every delta to it keeps the
        // value tied to the total distance since the press.
        mutableStateOf(
            value = 0f
        )
    }
    // Holds the value at drag start. Each new position is computed from this snapshot and the
    // accumulated drag, not from the previous position.
    var initialDragY by remember(key.toString()) {
        mutableStateOf(
            value = 0
        )
    }
    val linePoints by remember(key.toString(), currentYValue, xValuesRange) {
        derivedStateOf {
            // The line's two points sit at both ends of the x range at the same y, so it is always
            // horizontal.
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
    // The line is drawn transparent, so only the handle symbol is visible.
    LineSeries(
        data = linePoints,
        pixelOffsetOnLastPoint = 6.dp,
        lineColor = Color.Transparent,
        symbol = { xValue: Point<Int, Int> ->
            if (xValue.x <= xValuesRange.start) {
                // The handle is drawn only at the start point. Its gradient fades from the arrow
                // colour, while dragging or after moving, or the line colour, to transparent over
                // 36 px. Each drag pixel changes the value by one unit, and dragging down lowers
                // it. Example: a start of 120 dragged 15 px down gives 105, and a value past the
                // range edge is clamped to it.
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
                                        // When the y range has zero width the value stays put, but
                                        // the delta has already been added to the accumulated
                                        // drag.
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

/**
 * Draws a transparent 10 dp drag target for a horizontal line. The hover icon and the pointer
 * handler are attached only when dragging is allowed; otherwise a bare Modifier is used without
 * the width and height settings.
 */
@Composable
private fun DraggableHorizontalLineSymbol(
    canDrag: Boolean,
    dragState: MutableState<Boolean>,
    accumulatedDragY: MutableState<Float>,
    currentYValue: MutableState<Int>,
    initialDragY: MutableState<Float?>,
    xYGraphScope: HoverableElementAreaScope,
    point: Point<Int, Int>
) {
    // The symbol's own drawing is invisible, because both its fill and its outline are empty. The
    // size only sets the area used for layout and touch.
    val size = 10.dp
    // When canDrag is false, takeIf returns null, so the elvis branch replaces the whole chain,
    // including fillMaxWidth and height.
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
                                // The pointer block is remembered and rebuilt when canDrag
                                // changes. Because pointerInput is keyed on Unit, the running
                                // handler keeps the block it was first given.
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
