package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt
import vet.inpulse.app.CustomEcgGain
import vet.inpulse.app.analysis.ecg.viewModels.hrv.ExportHrvDataState
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgSpeed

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
        aligned = true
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
