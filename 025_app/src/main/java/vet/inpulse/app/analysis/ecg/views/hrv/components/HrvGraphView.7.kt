package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFolderUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.seconds
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexesToDownSampledAbsoluteIndexes
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgSpeed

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
