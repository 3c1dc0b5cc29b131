/*
 * Shows the chart appearance settings next to a live preview drawn with the Krafiks waveform
 * renderer. Each setting arrives as a parameter and goes back out through its own callback, so the
 * caller owns all state and the sliders move only when it passes the new value back. The preview
 * is built in stages of remembered derived state: measured view size, then sample count, then
 * waveform data with demo markers, then charts and grid, then the view state handed to
 * KrafiksView. Until KrafiksView reports its size, there are no charts and no grid.
 */
package vet.inpulse.app.settings.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.area_marker
import zalnenex.app.generated.resources.background
import zalnenex.app.generated.resources.chart
import zalnenex.app.generated.resources.contrast
import zalnenex.app.generated.resources.grid
import zalnenex.app.generated.resources.high
import zalnenex.app.generated.resources.line_marker
import zalnenex.app.generated.resources.low
import zalnenex.app.generated.resources.medium
import zalnenex.app.generated.resources.opacity
import zalnenex.app.generated.resources.point_marker
import zalnenex.app.generated.resources.show_fps
import zalnenex.app.generated.resources.thickness
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.krafiks.calculateChartMaxSamples
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.BackgroundContrast
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.Contrast
import vet.inpulse.app.shared.settings.data.GridContrast
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SliderView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.krafiks.KrafiksView
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import kotlin.math.ceil
import kotlin.math.sin

/**
 * Stateless apart from layout and preview caches: every slider or switch change goes through its
 * callback and returns as a new parameter value, which recomposes the preview with the new
 * thickness, opacity or contrast.
 */
@Composable
internal fun ChartSettingsView(
    modifier: Modifier = Modifier,
    chartData: FloatArray?,
    rMarkers: List<Int>,
    chartThickness: Thickness.Chart,
    pointMarkerThickness: Thickness.PointMarker,
    pointMarkerColorOpacity: ChartColorOpacity.Default,
    lineMarkerThickness: Thickness.LineMarker,
    lineMarkerColorOpacity: ChartColorOpacity.Default,
    areaMarkerColorOpacity: ChartColorOpacity.AreaMarker,
    gridThickness: Thickness.Grid,
    gridContrast: GridContrast,
    backgroundContrast: BackgroundContrast,
    showFps: Boolean,
    onChartThicknessChanged: (Thickness.Chart) -> Unit,
    onPointMarkerThicknessChanged: (Thickness.PointMarker) -> Unit,
    onLineMarkerThicknessChanged: (Thickness.LineMarker) -> Unit,
    onPointMarkerColorOpacityChanged: (ChartColorOpacity.Default) -> Unit,
    onLineMarkerColorOpacityChanged: (ChartColorOpacity.Default) -> Unit,
    onAreaMarkerColorOpacityChanged: (ChartColorOpacity.AreaMarker) -> Unit,
    onGridThicknessChanged: (Thickness.Grid) -> Unit,
    onGridContrastChanged: (GridContrast) -> Unit,
    onBackgroundContrastChanged: (BackgroundContrast) -> Unit,
    onShowFpsChanged: (Boolean) -> Unit,
) {
    // Starts at 0.dp, so the narrow column layout is used until BoxWithConstraints writes the real
    // width in the first composition.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Below 610.dp each setting stacks its title above a full-width slider; for example 600.dp
    // gives columns and 700.dp gives rows.
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 610.dp } }

    val lazyListState = rememberLazyListState()
    // The same LazyListState drives both the settings list and the scrollbar drawn over the box,
    // so they stay in step.
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    // Pixel size and density of the preview surface; null until onSizeChanged fires, and it stays
    // null when the preview card is not composed.
    var viewSize by remember { mutableStateOf<SizeAndDensity?>(null) }
    val isDark = LocalIsDarkTheme.current
    val backColorMax = if (isDark) Color.Black else Color.White
    // backgroundContrast.value is the lerp fraction: 0 keeps the theme background, 1 gives pure
    // black in dark theme or pure white in light theme, and 0.5 lands halfway; changes animate
    // rather than jump.
    val backgroundColor by animateColorAsState(
        lerp(
            MaterialTheme.colorScheme.background,
            backColorMax,
            backgroundContrast.value,
        )
    )
    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
    val ecgLabelColor = MaterialTheme.colorScheme.onSurface
    // In dark theme the contrast is mirrored so the grid stays visible against a dark background;
    // for example a minor contrast of 0.9 becomes brightness 0.1.
    val gridMinorValue by remember(isDark, gridContrast) {
        derivedStateOf { if (isDark) 1f - gridContrast.minor else gridContrast.minor }
    }
    val gridMajorValue by remember(isDark, gridContrast) {
        derivedStateOf { if (isDark) 1f - gridContrast.major else gridContrast.major }
    }
    // Saturation 0 makes the HSV colour a plain gray whose lightness is the brightness value
    // worked out above, so minor and major lines differ only in lightness.
    val gridColor by animateColorAsState(HSV(0f, 0f, gridMinorValue, 1f).toColor())
    val gridDivColor by animateColorAsState(HSV(0f, 0f, gridMajorValue, 1f).toColor())
    val markersColor = MaterialTheme.colorScheme.primary

    // Remembered once, so the same renderer instance is given to KrafiksView on every
    // recomposition.
    val app = remember { WaveformApp() }

    //Config default
    val ecgSpeed = EcgSpeed.default
    val ecgGain = EcgGain.default
    // The same 500 Hz value goes to the sample count and to the chart builder, so the number of
    // samples fitted and the time scale of the plot agree.
    val samplingFrequency = 500f
    val verticalSquaresInGrid = 6
    // Six grid squares of five millimetres each gives 30, and this is what both the chart and the
    // grid builders receive as their vertical square count.
    val numVerticalMillimeters = verticalSquaresInGrid * 5

    // Falls back to 10 samples while the view size is unknown, so the preview buffer is never
    // built with size zero.
    val dataSize by remember(viewSize, chartData) {
        derivedStateOf {
            viewSize?.let {
                val (widthPx, heightPx) = it
                val chartMaxSamples = calculateChartMaxSamples(
                    ecgSpeed.speedValue,
                    samplingFrequency,
                    heightPx,
                    widthPx,
                    numVerticalMillimeters,
                )
                // Capped by the recording length so addData never reads past chartData; with room
                // for 2000 samples and a 1200-sample recording, 1200 are shown.
                if (chartData != null) minOf(chartMaxSamples, chartData.size) else chartMaxSamples
            } ?: 10
        }
    }

    // The chart data is rebuilt only when dataSize, the marker color, the R markers or chartData
    // change; as chartData is a key, a new array of the same size is picked up as well.
    val ecgChartData by remember(dataSize, markersColor, rMarkers, chartData) {
        // Builds the demo waveform from the recorded data, or from a sine when none is given, then
        // adds markers whose positions are fractions of dataSize.
        derivedStateOf {
            val ecgData = CircularFloatArray(dataSize, false, 1).apply {
                if (chartData != null) {
                    // Copies only the first dataSize samples, so a long recording is cut to what
                    // fits in the preview width.
                    addData(chartData, 0, dataSize)
                } else {
                    // Synthetic sine wave used as preview when no recorded data is given
                    repeat(dataSize) { addData(sin(it / 30f) * 2) }
                }
            }
            // Each entry in rMarkers becomes a point marker at that index. The line marker sits at
            // half the data and the area marker covers 80 to 90 percent; with dataSize 1000 that
            // is a line at 500 and an area of 800..900, and with the fallback 10 it is 5 and 8..9.
            WaveformData.Static(ecgData).apply {
                markers.addAll(rMarkers.map { MarkerData.Point(it) })
                markers.add(MarkerData.Line(ceil(dataSize * 2.5f / 5f).toInt()))
                markers.add(
                    MarkerData.Area(
                        ceil(dataSize * 4f / 5f).toInt()..ceil(dataSize * 4.5f / 5f).toInt(),
                        markersColor.copy(alpha = .5f),
                    )
                )
            }
        }
    }

    // Empty list until the view is measured; rebuilt when the size, the waveform or any chart or
    // marker setting listed here changes.
    val charts by remember(
        viewSize,
        ecgChartData,
        chartThickness,
        pointMarkerThickness,
        pointMarkerThickness,
        pointMarkerColorOpacity,
        lineMarkerThickness,
        lineMarkerColorOpacity,
        areaMarkerColorOpacity,
        ecgSignalColor,
    ) {
        // A single lead labelled D2 is wrapped in a list because the builder lays out several
        // leads; the slider values pass straight through as widths, radii and alpha.
        derivedStateOf {
            viewSize?.let {
                val waveformDatas = listOf(
                    OfflineEcgChartData(
                        leadName = "D2",
                        waveformData = ecgChartData
                    )
                )
                createOfflineMultiLeadEcgCharts(
                    viewSize = it,
                    ecgChartData = waveformDatas,
                    labelColorArgb = ecgLabelColor,
                    signalColorArgb = ecgSignalColor,
                    minorColorArgb = gridColor,
                    majorColorArgb = gridDivColor,
                    ecgSpeed = ecgSpeed,
                    samplingFrequency = samplingFrequency,
                    ecgGain = StandardEcgGain(ecgGain),
                    isSymbolizeVTaps = false,
                    isTrimSignalsToShortest = false,
                    verticalSquaresInGrid = numVerticalMillimeters,
                    markersColor = markersColor,
                    createLabel = true,
                    useMtAsisContextForMarkedCharts = false,
                    overlineWidthInMs = chartThickness.value,
                    pointMarkerRadius = pointMarkerThickness.value,
                    pointMarkerColorAlpha = pointMarkerColorOpacity.value,
                    lineMarkerThickness = lineMarkerThickness.value,
                    lineColorAlpha = lineMarkerColorOpacity.value,
                    areaColorAlpha = areaMarkerColorOpacity.value,
                )
            } ?: listOf()
        }
    }

    // Null until the view is measured; the grid is built apart from the charts so that a grid
    // change does not require new waveform data.
    val grid by remember(viewSize, gridThickness, gridColor, gridDivColor) {
        derivedStateOf {
            viewSize?.let {
                createGridForAll(
                    minorColorArgb = gridColor,
                    majorColorArgb = gridDivColor,
                    viewSize = it,
                    verticalSquaresInGrid = numVerticalMillimeters,
                    minorWidth = gridThickness.value,
                )
            }
        }
    }

    // Joins charts, background and grid into the one state object KrafiksView draws; the
    // background colour is read as it stands when this is derived.
    val chartState by remember(charts, grid) {
        derivedStateOf {
            WaveformViewState(
                charts,
                backgroundColor.toFloat4(),
                grid = grid,
            )
        }
    }

    // Captures the current density in composition, because the onSizeChanged lambda below is not
    // composable and cannot read LocalDensity itself.
    val density = key(LocalDensity.current) { LocalDensity.current }

    BoxWithConstraints(modifier) {
        // Writing the width here updates viewWidth and so useColumn, which recomposes the settings
        // into rows or columns whenever the available width changes.
        viewWidth = maxWidth

        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On iOS the preview card is not composed, so viewSize stays null and only the
            // settings list is shown.
            if (NativePlatform.current != KotlinPlatform.Ios) {
                val elevation = 3.dp
                // The card takes 30 percent of the column height, and the same elevation is given
                // for all six interaction states so the card never lifts or sinks.
                Card(
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.3f),
                    shape = MaterialTheme.shapes.extraLarge,
                    elevation = CardDefaults.cardElevation(
                        elevation,
                        elevation,
                        elevation,
                        elevation,
                        elevation,
                        elevation,
                    )
                ) {
                    // Scrolling is turned off because the preview is a fixed sample; showFps is
                    // passed through so the frame-rate switch below takes effect here.
                    KrafiksView(
                        Modifier
                            .fillMaxSize()
                            .onSizeChanged { size ->
                                viewSize = SizeAndDensity(size.width, size.height, density)
                                // Storing viewSize starts the chain that recomputes dataSize,
                                // charts and grid, while chartState is resized straight away with
                                // the new pixel size.
                                chartState.resizeScroll2(size.width, size.height)
                            },
                        app,
                        chartState,
                        showFps,
                        scrollEnabled = false,
                    )
                }
            }
            // Weight 1 gives the list all height left under the preview card, and the list scrolls
            // within it.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every section below follows one pattern: a titled item holding a slider whose
                // range and step count come from the setting itself, and whose change is sent as a
                // new setting object.
                SettingsSectionView({ Text(stringResource(Res.string.chart)) }) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        // In column layout the slider spans the full width below the title; in row
                        // layout it takes the space left beside the title.
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            chartThickness.value,
                            chartThickness.minValue..chartThickness.maxValue,
                            chartThickness.sliderSteps,
                        ) { onChartThicknessChanged(chartThickness.copy(it)) }
                    }
                }

                SettingsSectionView({ Text(stringResource(Res.string.point_marker)) }) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            pointMarkerThickness.value,
                            pointMarkerThickness.minValue..pointMarkerThickness.maxValue,
                            pointMarkerThickness.sliderSteps,
                        ) { onPointMarkerThicknessChanged(pointMarkerThickness.copy(it)) }
                    }
                    SettingsSectionItemView(
                        title = stringResource(Res.string.opacity).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            pointMarkerColorOpacity.value,
                            pointMarkerColorOpacity.minValue..pointMarkerColorOpacity.maxValue,
                            pointMarkerColorOpacity.sliderSteps,
                        ) { onPointMarkerColorOpacityChanged(ChartColorOpacity.Default(it)) }
                    }
                }

                SettingsSectionView({ Text(stringResource(Res.string.line_marker)) }) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            lineMarkerThickness.value,
                            lineMarkerThickness.minValue..lineMarkerThickness.maxValue,
                            lineMarkerThickness.sliderSteps,
                        ) { onLineMarkerThicknessChanged(lineMarkerThickness.copy(it)) }
                    }
                    SettingsSectionItemView(
                        title = stringResource(Res.string.opacity).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            lineMarkerColorOpacity.value,
                            lineMarkerColorOpacity.minValue..lineMarkerColorOpacity.maxValue,
                            lineMarkerColorOpacity.sliderSteps,
                        ) { onLineMarkerColorOpacityChanged(ChartColorOpacity.Default(it)) }
                    }
                }

                SettingsSectionView({ Text(stringResource(Res.string.area_marker)) }) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.opacity).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        // The area marker uses its own opacity type, so its range and steps can
                        // differ from the point and line opacities.
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            areaMarkerColorOpacity.value,
                            areaMarkerColorOpacity.minValue..areaMarkerColorOpacity.maxValue,
                            areaMarkerColorOpacity.sliderSteps,
                        ) { onAreaMarkerColorOpacityChanged(ChartColorOpacity.AreaMarker(it)) }
                    }
                }

                SettingsSectionView({ Text(stringResource(Res.string.grid)) }) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            gridThickness.value,
                            gridThickness.minValue..gridThickness.maxValue,
                            gridThickness.sliderSteps,
                        ) { onGridThicknessChanged(gridThickness.copy(it)) }
                    }
                    SettingsSectionItemView(
                        title = stringResource(Res.string.contrast).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        // Grid contrast is driven by its controller's value, range and steps, and
                        // the result is wrapped in Contrast and copied into gridContrast, which
                        // then yields the minor and major brightness used above.
                        val gridController = gridContrast.controller
                        SliderView(
                            sliderModifier,
                            gridController.value,
                            gridController.minValue..gridController.maxValue,
                            gridController.sliderSteps,
                            { value, _ ->
                                when (value) {
                                    // Exact float matches: 1 shows low, 2 shows medium, and any
                                    // other value, including values between steps, shows high.
                                    1f -> stringResource(Res.string.low)
                                    2f -> stringResource(Res.string.medium)
                                    else -> stringResource(Res.string.high)
                                }
                            },
                        ) { onGridContrastChanged(gridContrast.copy(Contrast(it))) }
                    }
                }

                SettingsSectionView({ Text(stringResource(Res.string.background)) }) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.contrast).toAnnotatedString(),
                        useColumn = useColumn,
                    ) {
                        val sliderModifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
                        SliderView(
                            sliderModifier,
                            backgroundContrast.value,
                            backgroundContrast.minValue..backgroundContrast.maxValue,
                            backgroundContrast.sliderSteps,
                        ) { onBackgroundContrastChanged(BackgroundContrast(it)) }
                    }
                }

                SettingsSectionView {
                    // useColumn is fixed to false so the switch always sits beside its title.
                    SettingsSectionItemView(
                        title = stringResource(Res.string.show_fps).toAnnotatedString(),
                        useColumn = false,
                    ) { paddingValues ->
                        Switch(showFps, onShowFpsChanged, Modifier.padding(paddingValues))
                    }
                }
            }
        }

        // Drawn in the box rather than in the column, so it overlays the right edge of the whole
        // view; alwaysVisible keeps it shown even while the list is idle.
        InpScrollbarView(
            rememberAdapterScroll,
            Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true,
        )
    }
}
