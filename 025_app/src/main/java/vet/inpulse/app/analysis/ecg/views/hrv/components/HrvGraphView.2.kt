package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import com.github.ajalt.colormath.model.HSV
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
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
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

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
            activeElementsMetrics = false
        )
    }
}
