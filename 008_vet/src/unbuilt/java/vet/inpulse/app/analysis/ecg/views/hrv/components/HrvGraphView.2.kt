/*
 * Renders the HRV module's scrollable ECG waveform as a Compose view. Animated theme colours, grid
 * shades, the measured view size and a locally adjustable gain go into buildHrvEcgChart. The
 * result is paired with the caller's WaveformScrollState in a WaveformViewState, which
 * EcgAnalysisKrafiksContainer draws. The view derives the visible downsampled index range and
 * pixels per sample from that state and reports both through callbacks. While R-peak editing is
 * on, a tap becomes a sample index sent to onUpdateRIndexRequest, and a non-null indexToScroll
 * centres the view on that sample and highlights it.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.foundation.overscroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.github.ajalt.colormath.model.HSV
import kotlin.math.roundToInt

import vet.inpulse.app.AppEcgGain
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.getHorizontalEndVisibleIndex
import vet.inpulse.app.shared.utils.getHorizontalStartVisibleIndex
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.app.shared.views.VerticalSlider
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.EcgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * The caller owns waveformScrollState, so scrolling done here, by the scrollbar or by
 * indexToScroll, all moves the same position. Any other view holding that state sees every change.
 */
@Composable
fun HrvEcgChartView(
    modifier: Modifier = Modifier,
    // Chart's Data and State
    chartData: OfflineEcgChartData?,
    // Chart's Settings
    chartConfig: ChartSettingsData,
    ecgGain: AppEcgGain,
    ecgSpeed: EcgSpeed,
    waveformsInfos: AnalysisWaveformsInfos,
    currentHeartRateState: Int?,
    // Waveform Scroll State
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    // UseCase
    editRPeaks: Boolean,
    onUpdateRIndexRequest: (newIndex: Int) -> Unit,
    // Out Visible Range
    onVisibleDownSampledAbsoluteIndexesChanged: (IntRange) -> Unit,
    onPixelsPerSampleChanged: (pixelsPerSample: Float) -> Unit,
    // Utils
    onScrollToIndexOnModuleRequest: (
        index: Int,
        fromModule: EcgAnalysisModules,
    ) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
) {
    // Theme
    val isDarkTheme = LocalIsDarkTheme.current
    // backgroundContrast blends the theme background toward pure black or white. At 0 it keeps the
    // theme colour, at 1 it is fully black or white, and at 0.5 it sits halfway.
    val backgroundColor by animateColorAsState(
        lerp(
            MaterialTheme.colorScheme.background,
            if (isDarkTheme) Color.Black else Color.White,
            chartConfig.backgroundContrast.value
        )
    )
    val ecgSignalColor = EcgAnalysisColorsStyle.current.ecgSignal
    val ecgLabelColor by animateColorAsState(MaterialTheme.colorScheme.onSurface)
    // In a dark theme the contrast setting is inverted so that higher contrast moves the grid away
    // from a black background. A minor contrast of 0.9 gives a brightness of 0.1 there, and 0.9 in
    // a light theme.
    val gridMinorValue by remember(isDarkTheme, chartConfig) {
        derivedStateOf {
            if (isDarkTheme) {
                1.0f - chartConfig.gridContrast.minor
            } else {
                chartConfig.gridContrast.minor
            }
        }
    }
    val gridMajorValue by remember(isDarkTheme, chartConfig) {
        derivedStateOf {
            if (isDarkTheme) {
                1.0f - chartConfig.gridContrast.major
            } else {
                chartConfig.gridContrast.major
            }
        }
    }
    // With zero hue and zero saturation, the HSV value alone sets a grey of that brightness.
    val gridColor by animateColorAsState(
        HSV(0.0f, 0.0f, gridMinorValue).toColor()
    )
    val gridDivColor by animateColorAsState(
        HSV(0.0f, 0.0f, gridMajorValue).toColor()
    )
    val markersColor by animateColorAsState(MaterialTheme.colorScheme.primary)

    // Eleven 5 mm squares give 55 mm of signal height. Both the chart build and getPixelsPerSample
    // scale against this figure.
    val verticalSquares = 11
    val verticalMillimeters = verticalSquares * 5

    // Views Info
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Starts at 0 by 0 pixels until the container reports its size through the size callback. The
    // chart and pixelsPerSample are rebuilt from each new value.
    var viewInfo by remember {
        mutableStateOf(SizeAndDensity(0, 0, density))
    }

    // Rekeyed on ecgGain, so a new gain from the caller discards any slider adjustment.
    var customEcgGain by remember(ecgGain) {
        mutableFloatStateOf(ecgGain.gainValue)
    }

    // Chart layers built from the data, the settings and the colours
    val chart by remember(
        viewInfo,
        chartData,
        ecgGain,
        ecgSpeed,
        waveformsInfos,
        chartConfig,
        markersColor,
        ecgSignalColor,
        ecgLabelColor,
        gridColor,
        gridDivColor
    ) {
        // customEcgGain is not a key of the remember above, but it is state read inside this
        // derivedStateOf. Moving the gain slider therefore still rebuilds the chart.
        derivedStateOf {
            buildHrvEcgChart(
                chartData = chartData,
                waveformsInfos = waveformsInfos,
                chartConfig = chartConfig,
                ecgSignalColor = ecgSignalColor,
                ecgSpeed = ecgSpeed,
                verticalMillimeters = verticalMillimeters,
                viewInfo = viewInfo,
                ecgGain = customEcgGain,
                labelColor = ecgLabelColor,
                gridColor = gridColor,
                gridDivColor = gridDivColor,
                markersColor = markersColor
            )
        }
    }

    // Create WaveformViewState from the chart and the WaveformScrollState
    val chartState by remember(chart, backgroundColor, waveformScrollState) {
        derivedStateOf {
            // A new view state is made whenever the chart, background colour or scroll state
            // changes.
            WaveformViewState(chart, waveformScrollState, backgroundColor)
        }
    }

    LaunchedEffect(
        viewInfo, chart
    ) {
        // Runs after the first layout and on every size or chart change, passing the pixel size so
        // the scroll range matches the newly built chart.
        chartState.resizeScroll2(viewInfo.widthPx, viewInfo.heightPx)
    }

    // Waveform App
    val waveformApp = remember { WaveformApp() }

    // InpScrollBar
    val waveformScrollBarAdapter = inpRememberWaveformScrollbarAdapter(waveformScrollState)

    // Horizontal visible indices
    val visibleFirstDownSampledAbsoluteIndex by remember(chartData, chartState) {
        derivedStateOf {
            // With no chart data the maximum size is 0. With no horizontal scroll state the index
            // falls back to 0.
            val dataMaxSize = chartData?.data?.data?.maxSize ?: 0
            chartState.horizontalScrollState?.getHorizontalStartVisibleIndex(dataMaxSize) ?: 0
        }
    }
    val visibleLastDownSampledAbsoluteIndex by remember(chartData, chartState) {
        derivedStateOf {
            val dataMaxSize = chartData?.data?.data?.maxSize ?: 0
            chartState.horizontalScrollState?.getHorizontalEndVisibleIndex(dataMaxSize) ?: 0
        }
    }

    // Notify on Visible Indexes change
    LaunchedEffect(
        visibleFirstDownSampledAbsoluteIndex,
        visibleLastDownSampledAbsoluteIndex
    ) {
        // Reported as an inclusive range on first composition and whenever either end moves.
        onVisibleDownSampledAbsoluteIndexesChanged(
            IntRange(
                start = visibleFirstDownSampledAbsoluteIndex,
                endInclusive = visibleLastDownSampledAbsoluteIndex
            )
        )
    }

    // Notify on pixelsPerSample Change
    val pixelsPerSample by remember(
        viewInfo,
        ecgSpeed,
        waveformsInfos
    ) {
        derivedStateOf {
            // Depends on the view size, the ECG speed, the waveform sampling info and the 55 mm
            // height. Before layout it is computed from a 0 by 0 view.
            getPixelsPerSample(
                waveformsInfos = waveformsInfos,
                ecgSpeed = ecgSpeed,
                viewInfo = viewInfo,
                verticalMillimeters = verticalMillimeters
            )
        }
    }
    // This is the pixel x of the last visible sample, counted from the chart start. It uses the
    // storage size, not maxSize, and is 0 without data. For example, an end index of 1000 at 2.5
    // pixels per sample gives 2500 px.
    val visibleEndPx by remember(chartData, chartState, pixelsPerSample) {
        derivedStateOf {
            chartData?.let {
                val maxSize = chartData.data.data.storage.size
                val end: Int =
                    chartState.horizontalScrollState?.getHorizontalEndVisibleIndex(maxSize) ?: 0
                end.toFloat() * pixelsPerSample
            } ?: 0.0f
        }
    }
    // Sent once at first composition and again on each change.
    LaunchedEffect(pixelsPerSample) {
        onPixelsPerSampleChanged(pixelsPerSample)
    }

    // ClickState
    var clickState by remember { mutableStateOf(ClickState.Idle) }
    var clickedOffset by remember { mutableStateOf(Offset.Zero) }
    // A two-state click machine. Turning editing off forces Idle, so a pending click is dropped.
    LaunchedEffect(clickState, editRPeaks) {
        if (!editRPeaks) {
            clickState = ClickState.Idle
            return@LaunchedEffect
        }
        when (clickState) {
            ClickState.Idle -> {
                clickedOffset = Offset.Zero
            }

            ClickState.PrimaryClicked -> {
                // The offset is relative to the view, so it becomes a sample count and is then
                // shifted by the first visible index. A click at x 250 with 2.5 pixels per sample
                // is 100 samples. With a first visible index of 4000, the requested R index is
                // 4100.
                val waveformPixelX = clickedOffset.x / pixelsPerSample
                val rPeakIndex =
                    waveformPixelX.roundToInt() + visibleFirstDownSampledAbsoluteIndex
                onUpdateRIndexRequest(rPeakIndex)
                // Returning to Idle lets the click callback accept the next tap, since it ignores
                // taps in any other state.
                clickState = ClickState.Idle
            }

            else -> {}
        }
    }

    // Scroll to index
    LaunchedEffect(indexToScroll) {
        // Keyed only on indexToScroll, so it uses pixelsPerSample as it is when the effect starts.
        // Index 2000 at 2 pixels per sample lies at 4000 px. With a 1000 px viewport the scroll
        // target is 3500, clamped to the range 0 through max.
        indexToScroll?.let { index ->
            val indexPosition = (index * pixelsPerSample).roundToInt()
            val scrollPosition =
                (indexPosition - waveformScrollState.viewportSize / 2).coerceIn(
                    minimumValue = 0, maximumValue = waveformScrollState.max
                )
            waveformScrollState.scrollTo(scrollPosition)
        }
    }


    // One overscroll effect serves both the container modifier and the horizontal scrollable, so
    // they render and consume the same overscroll.
    val overscrollEffect = rememberOverscrollEffect()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        EcgAnalysisKrafiksContainer(
            Modifier
                .fillMaxSize()
                .overscroll(overscrollEffect)
                .background(MaterialTheme.colorScheme.background)
                .padding(bottom = InpLocalScrollbarStyle.current.thickness)
                // On desktop the vertical wheel also scrolls the waveform
                .let {
                    // The vertical scrollable drives the same scroll state as the horizontal one,
                    // so both axes move the waveform.
                    if (NativePlatform.current is KotlinPlatform.Desktop) {
                        it.inpScrollable(
                            state = waveformScrollState,
                            orientation = Orientation.Vertical,
                        )
                    } else {
                        it
                    }
                }
                .inpScrollable(
                    state = waveformScrollState,
                    orientation = Orientation.Horizontal,
                    overscroll = overscrollEffect,
                ),
            waveformApp,
            chartState,
            EcgAnalysisModules.HRV,
            { offset ->
                // Maps a touch offset to a sample index, none past the drawn signal
                val offsetPx = offset.x + waveformScrollState.scrollPosition
                // The touch x becomes an absolute pixel by adding the scroll position. A tap
                // beyond the drawn signal end gives null. At x 100 with scroll 900 and 2 pixels
                // per sample, the result is sample 500.
                if (offsetPx > visibleEndPx) null else (offsetPx / pixelsPerSample).roundToInt()
            },
            { size ->
                viewInfo = SizeAndDensity(size.width, size.height, density)
            },
            onScrollToIndexOnModuleRequest,
            { offset ->
                if (clickState == ClickState.Idle) {
                    // Taps arriving while a click is still being handled are ignored.
                    clickedOffset = offset
                    clickState = ClickState.PrimaryClicked
                }
            }
        ) {
            CurrentHeartRateTextView(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                currentHeartRateState,
            )

            // The band is limited to the drawn signal width. It is driven by indexToScroll, and
            // onScrollToIndexPerformed is handed to it.
            ValueTriggeredRectEffect(
                Modifier
                    .fillMaxHeight()
                    .width(
                        with(density) { visibleEndPx.toDp() }
                    ),
                indexToScroll,
                { value ->
                    // Fixed-width band centred on the target sample
                    val selectionSize = 180.0f
                    // The band is 180 px wide and centred on the target sample in view
                    // coordinates. Value 2000 at 2 pixels per sample with scroll 3500 gives a left
                    // edge of 4000 − 3500 − 90 = 410, spanning 410 to 590.
                    val selectionXPosition = value * pixelsPerSample -
                        waveformScrollState.scrollPosition - selectionSize / 2.0f
                    Rect(
                        selectionXPosition,
                        0.0f,
                        selectionXPosition + selectionSize,
                        viewInfo.heightPx.toFloat()
                    )
                },
                onScrollToIndexPerformed,
                ecgSignalColor,
            )

            // Only customEcgGain changes, not the caller's gain. The range runs from one fiftieth
            // of the GAIN_5 value up to the GAIN_40 value.
            VerticalSlider(
                value = customEcgGain,
                onValueChange = {
                    customEcgGain = it
                },
                modifier = Modifier
                    .align(
                        Alignment.CenterEnd
                    )
                    .padding(16.dp)
                    .alpha(0.8f),
                valueRange = EcgGain.GAIN_5.gainValue / 50.0f..EcgGain.GAIN_40.gainValue,
            )
        }

        // Overlays the bottom edge. The container's bottom padding, equal to the scrollbar
        // thickness, keeps the waveform clear of it.
        InpScrollbarView(
            adapter = waveformScrollBarAdapter,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            isVertical = false,
        )
    }
}
