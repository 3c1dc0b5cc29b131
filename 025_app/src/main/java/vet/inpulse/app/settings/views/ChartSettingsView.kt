/*
 * Renders a settings screen that previews an ECG chart with the current chart, marker, grid and
 * background settings, and lists sliders and a switch to change them. The settings arrive as
 * parameters, and every control reports a new value only through its callback, so the caller must
 * pass the updated value back before the preview or the control changes. The preview is built as a
 * chain of remembered derived values. The measured pixel size of the chart view feeds the sample
 * count, which feeds the waveform data, the charts and the grid. Those are combined into one
 * WaveformViewState handed to KrafiksViewWithCompose. The width measured by BoxWithConstraints
 * decides whether each setting row stacks its control under the title or places it beside it.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chart_line
import zalnenex.app.generated.resources.contrast
import zalnenex.app.generated.resources.high
import zalnenex.app.generated.resources.lbl_area_marker
import zalnenex.app.generated.resources.lbl_chart_background_contrast
import zalnenex.app.generated.resources.lbl_grid_screen
import zalnenex.app.generated.resources.lbl_line_marker
import zalnenex.app.generated.resources.lbl_point_marker
import zalnenex.app.generated.resources.low
import zalnenex.app.generated.resources.medium
import zalnenex.app.generated.resources.opacity
import zalnenex.app.generated.resources.show_fps
import zalnenex.app.generated.resources.thickness
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sin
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
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.krafiks.KrafiksViewWithCompose
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Draws chartData as one lead, or a sine wave when it is null, with each index in rMarkers shown
 * as a point marker. Each slider builds a new setting object (via copy or a constructor) from the
 * slider value and passes it to the matching callback; nothing is stored here.
 */
@Composable
fun ChartSettingsView(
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
    // Starts at 0.dp, so useColumn is true on the first composition until BoxWithConstraints
    // writes the real width.
    val viewWidth = remember { mutableStateOf(0.dp) }

    // Switches layout at 610.dp: a 400.dp wide screen gives true (stacked rows, full-width
    // sliders), while 800.dp gives false (slider shares the row by weight).
    val useColumn by remember(viewWidth.value) {
        derivedStateOf {
            viewWidth.value < 610.dp
        }
    }

    // The same lazyListState drives both the LazyColumn and the scrollbar adapter, which is what
    // keeps the scrollbar in step with the list.
    val lazyListState = rememberLazyListState()
    val scroll = inpRememberLazyListScrollbarAdapter(lazyListState)
    // Stays null until the chart view reports its size; while null, dataSize falls back to 10,
    // charts is an empty list and grid is null.
    val viewSize = remember { mutableStateOf<SizeAndDensity?>(null) }

    val isDarkTheme = LocalIsDarkTheme.current
    // The extreme the background moves toward as contrast rises: black in dark theme, white in
    // light theme.
    val backColorMax =
        if (isDarkTheme) Color.Black else Color.White
    // Linear blend from the theme background toward backColorMax by backgroundContrast.value: 0
    // keeps the theme background, 1 gives pure black or white, 0.5 lands halfway; the animation
    // fades between successive slider values.
    val backgroundColor by animateColorAsState(
            lerp(
                MaterialTheme.colorScheme.background,
                backColorMax,
                backgroundContrast.value
            )
        )

    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
    val ecgLabelColor = MaterialTheme.colorScheme.onSurface

    // In dark theme the setting is mirrored, so a minor contrast of 0.9 becomes a brightness of
    // 0.1 there while staying 0.9 in light theme.
    val gridContrastMinor by remember(isDarkTheme, gridContrast) {
        derivedStateOf {
            if (isDarkTheme) 1.0f - gridContrast.minor
            else gridContrast.minor
        }
    }

    // Same mirroring as the minor value, applied to the major grid lines.
    val gridContrastMajor by remember(isDarkTheme, gridContrast) {
        derivedStateOf {
            if (isDarkTheme) 1.0f - gridContrast.major
            else gridContrast.major
        }
    }

    // Zero hue and zero saturation make a pure grey whose brightness is the contrast value, for
    // example 0.1 gives a near-black grey; animated so contrast changes fade.
    val gridColor by animateColorAsState(
        HSV(0.0f, 0.0f, gridContrastMinor, 1.0f).toColor()
    )
    val gridDivColor by animateColorAsState(
        HSV(0.0f, 0.0f, gridContrastMajor, 1.0f).toColor()
    )

    // Used both for the marker colours passed to the chart builder and for the area marker baked
    // into the waveform data.
    val markersColor = MaterialTheme.colorScheme.primary

    // Remembered once so the same WaveformApp instance reaches KrafiksViewWithCompose on every
    // recomposition.
    val app = remember { WaveformApp() }

    // The preview always uses the default speed and gain, and treats chartData as sampled at 500
    // Hz whatever its source.
    val ecgSpeed = EcgSpeed.default
    val ecgGain = EcgGain.default
    val samplingFrequency = 500.0f

    // Six large squares of 5 mm give a 30 mm chart height, used for the sample count, the charts
    // and the grid.
    val verticalSquaresInGrid = 6
    val numVerticalMillimeters = verticalSquaresInGrid * 5

    // Falls back to a small sample count until the chart has been measured
    val dataSize by remember(viewSize.value, chartData) {
        derivedStateOf {
            // Once measured, the sample count is capped by both the chart capacity and the data
            // length: a capacity of 2000 with a 5000-sample array gives 2000, with a 1200-sample
            // array gives 1200, and with null data gives 2000.
            viewSize.value?.let { (widthPx, heightPx) ->
                val chartMaxSamples = calculateChartMaxSamples(
                    speed = ecgSpeed.speedValue,
                    samplingRate = samplingFrequency,
                    heightPx = heightPx,
                    widthPx = widthPx,
                    availableMillimetersInVertical = numVerticalMillimeters
                )

                chartData?.let { data ->
                    min(chartMaxSamples, data.size)
                } ?: chartMaxSamples
            } ?: 10
        }
    }

    // markersColor and rMarkers are keys because the markers are baked into the WaveformData.
    // chartData is also a key, so a new array with the same resulting dataSize is picked up too.
    val ecgChartData by remember(dataSize, chartData, markersColor, rMarkers) {
        // Builds a fresh buffer each time a key changes rather than mutating the previous one.
        derivedStateOf {
            // Capacity equals dataSize and growth is disabled, so writing exactly dataSize samples
            // fills the buffer once.
            CircularFloatArray(dataSize, growable = false, growthFactor = 1).apply {
                if (chartData != null) {
                    // Copies the first dataSize samples of chartData starting at index 0.
                    addData(chartData, 0, dataSize)
                } else {
                    // Synthetic sine wave as a preview when no recorded data is given
                    for (i in 0 until dataSize) {
                        // i / 30 gives a period of about 2π·30 ≈ 188 samples, and the factor 2
                        // sets the amplitude to ±2.
                        addData(sin(i / 30.0f) * 2.toFloat())
                    }
                }
            }.let {
                WaveformData.Static(it).apply {

                    // Each recorded index becomes a point marker; the indices are used as given,
                    // without shifting.
                    markers.addAll(rMarkers.map { MarkerData.Point(it) })
                    // Puts a line marker at the middle of the data: with dataSize 1000,
                    // ceil(1000·2.5/5) = 500.
                    markers.add(
                        MarkerData.Line(
                            index = ceil(dataSize.toFloat() * 2.5f / 5.0f).toInt()
                        )
                    )
                    // Highlights 80 % to 90 % of the data: with dataSize 1000 the range is
                    // ceil(800)..ceil(900), i.e. 800..900, drawn in the primary colour at half
                    // alpha.
                    markers.add(
                        MarkerData.Area(
                            indexes = IntRange(
                                start = ceil(dataSize.toFloat() * 4f / 5.0f).toInt(),
                                endInclusive = ceil(dataSize.toFloat() * 4.5f / 5.0f).toInt()
                            ),
                            color = markersColor.copy(alpha = 0.5f)
                        )
                    )

                }
            }
        }
    }

    // Rebuilt when the size, the waveform data or any chart or marker style key changes. Because
    // gridColor and gridDivColor are animated State delegates read inside derivedStateOf, their
    // animation frames also trigger a rebuild.
    val charts by remember(
            viewSize.value,
            ecgChartData,
            chartThickness,
            pointMarkerThickness,
            pointMarkerColorOpacity,
            lineMarkerThickness,
            lineMarkerColorOpacity,
            areaMarkerColorOpacity,
            ecgSignalColor,
        ) {
            // Returns an empty list until the view has been measured, so the chart view first
            // receives a state with no charts.
            derivedStateOf {
                viewSize.value?.let { size ->
                    val ecgChartDatas = listOf(
                        OfflineEcgChartData(
                            leadName = "D2",
                            data = ecgChartData
                        )
                    )
                    // Wraps the fixed default gain in the type the chart builder expects.
                    val standardEcgGain = StandardEcgGain(ecgGain)
                    // Builds a single lead labelled D2 with lead labels hidden and automatic zoom
                    // off, so the preview scale stays fixed to the default speed and gain.
                    createOfflineMultiLeadEcgCharts(
                        viewInfo = size,
                        selectedEcgChartData = ecgChartDatas,
                        ecgLabelColor = ecgLabelColor,
                        ecgSignalColor = ecgSignalColor,
                        gridColor = gridColor,
                        gridDivColor = gridDivColor,
                        ecgSpeed = ecgSpeed,
                        samplingRate = samplingFrequency,
                        ecgGain = standardEcgGain,
                        isZoomAutomatic = false,
                        showLeadsLabel = false,
                        chartHeightMillimeters = numVerticalMillimeters,
                        markersColor = markersColor,
                        chartThickness = chartThickness.value,
                        pointThickness = pointMarkerThickness.value,
                        pointMarkerOpacity = pointMarkerColorOpacity.value,
                        lineMarkerThickness = lineMarkerThickness.value,
                        lineMarkerOpacity = lineMarkerColorOpacity.value,
                        areaMarkerOpacity = areaMarkerColorOpacity.value,
                    )
                } ?: emptyList()
            }
        }

    // Rebuilt only when the size, either grid colour or the grid thickness changes; yields null
    // before the first measurement.
    val grid by remember(
        viewSize.value,
        gridColor,
        gridDivColor,
        gridThickness,
    ) {
        derivedStateOf {
            viewSize.value?.let { size ->
                createGridForAll(
                    gridColor = gridColor,
                    gridDivColor = gridDivColor,
                    viewInfo = size,
                    chartHeightMillimeters = numVerticalMillimeters,
                    thickness = gridThickness.value
                )
            }
        }
    }

    // A new WaveformViewState is created whenever charts, backgroundColor or grid changes. During
    // a background fade this happens on each animation frame, since backgroundColor is the
    // animated value.
    val chartState = remember(charts, backgroundColor, grid) {
        mutableStateOf(
            WaveformViewState(
                backgroundColor = backgroundColor.toFloat4(),
                grid = grid,
                charts = charts
            )
        )
    }

    // Captured here because the onSizeChanged lambda is not composable and cannot read
    // LocalDensity itself.
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = modifier
    ) {
        // Written during composition so useColumn picks up the current width available to this
        // screen.
        viewWidth.value = maxWidth

        // The chart card takes 30 % of the height and the settings list, through weight(1.0f),
        // takes the rest.
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(
                    horizontal = 16.dp,
                    vertical = 8.dp
                ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The same value is passed for all six elevation states of cardElevation, so the card
            // never changes elevation on press, focus, hover, drag or disable.
            val elevation = 3.dp
            Card(
                modifier = Modifier.fillMaxWidth()
                    .fillMaxHeight(fraction = 0.3f),
                shape = MaterialTheme.shapes.extraLarge,
                elevation = CardDefaults.cardElevation(
                    elevation,
                    elevation,
                    elevation,
                    elevation,
                    elevation,
                    elevation
                )
            ) {
                // Receives the shared app, the current view state, the FPS flag and a fixed false
                // argument.
                KrafiksViewWithCompose(
                    Modifier.fillMaxSize().onSizeChanged {
                        // Stores the pixel size with the density; this changes viewSize.value and
                        // so triggers the dataSize, charts and grid derivations.
                        viewSize.value = SizeAndDensity(
                            it.width,
                            it.height,
                            density
                        )

                        // Runs on the state held at this moment, before the recomposition caused
                        // by the new viewSize replaces chartState with a freshly built one.
                        chartState.value.resizeScroll2(it.width, it.height)

                    },
                    app,
                    chartState.value,
                    showFps,
                    false
                )
            }

            // Scrolls independently of the fixed chart card above it, using the state shared with
            // the scrollbar.
            LazyColumn(
                modifier = Modifier.fillMaxWidth()
                    .weight(1.0f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                state = lazyListState
            ) {
                SettingsSectionView(
                    title = { Text(stringResource(Res.string.chart_line)) }
                ) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        // Stacked rows get a full-width slider; side-by-side rows let the slider
                        // take the remaining space by weight.
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // Range and step count come from the setting object itself, so changing
                        // those bounds needs no change here.
                        SliderView(
                            modifier = sliderModifier,
                            value = chartThickness.value,
                            valueRange = chartThickness.minValue..chartThickness.maxValue,
                            steps = chartThickness.sliderSteps,
                            onValueChange = { onChartThicknessChanged(chartThickness.copy(it)) }
                        )
                    }
                }

                SettingsSectionView(
                    title = { Text(stringResource(Res.string.lbl_point_marker)) }
                ) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // Same slider pattern as the chart line; the new value is copied into the
                        // existing point marker setting.
                        SliderView(
                            modifier = sliderModifier,
                            value = pointMarkerThickness.value,
                            valueRange = pointMarkerThickness.minValue..pointMarkerThickness.maxValue,
                            steps = pointMarkerThickness.sliderSteps,
                            onValueChange = { onPointMarkerThicknessChanged(pointMarkerThickness.copy(it)) }
                        )
                    }

                    SettingsSectionItemView(
                        title = stringResource(Res.string.opacity).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // Opacity is rebuilt with the ChartColorOpacity.Default constructor
                        // instead of copy, producing a new object from the slider value alone.
                        SliderView(
                            modifier = sliderModifier,
                            value = pointMarkerColorOpacity.value,
                            valueRange = pointMarkerColorOpacity.minValue..pointMarkerColorOpacity.maxValue,
                            steps = pointMarkerColorOpacity.sliderSteps,
                            onValueChange = { onPointMarkerColorOpacityChanged(ChartColorOpacity.Default(it)) }
                        )
                    }
                }

                SettingsSectionView(
                    title = { Text(stringResource(Res.string.lbl_line_marker)) }
                ) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // Line marker thickness follows the same copy-and-callback pattern as the
                        // other thickness sliders.
                        SliderView(
                            modifier = sliderModifier,
                            value = lineMarkerThickness.value,
                            valueRange = lineMarkerThickness.minValue..lineMarkerThickness.maxValue,
                            steps = lineMarkerThickness.sliderSteps,
                            onValueChange = { onLineMarkerThicknessChanged(lineMarkerThickness.copy(it)) }
                        )
                    }

                    SettingsSectionItemView(
                        title = stringResource(Res.string.opacity).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // As with the point marker, the new opacity is a new
                        // ChartColorOpacity.Default built from the slider value.
                        SliderView(
                            modifier = sliderModifier,
                            value = lineMarkerColorOpacity.value,
                            valueRange = lineMarkerColorOpacity.minValue..lineMarkerColorOpacity.maxValue,
                            steps = lineMarkerColorOpacity.sliderSteps,
                            onValueChange = { onLineMarkerColorOpacityChanged(ChartColorOpacity.Default(it)) }
                        )
                    }
                }

                SettingsSectionView(
                    title = { Text(stringResource(Res.string.lbl_area_marker)) }
                ) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.opacity).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // Area opacity uses the AreaMarker subtype, matching the parameter type of
                        // its callback.
                        SliderView(
                            modifier = sliderModifier,
                            value = areaMarkerColorOpacity.value,
                            valueRange = areaMarkerColorOpacity.minValue..areaMarkerColorOpacity.maxValue,
                            steps = areaMarkerColorOpacity.sliderSteps,
                            onValueChange = { onAreaMarkerColorOpacityChanged(ChartColorOpacity.AreaMarker(it)) }
                        )
                    }
                }

                SettingsSectionView(
                    title = { Text(stringResource(Res.string.lbl_grid_screen)) }
                ) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.thickness).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // Grid thickness feeds only the grid derivation, not the charts.
                        SliderView(
                            modifier = sliderModifier,
                            value = gridThickness.value,
                            valueRange = gridThickness.minValue..gridThickness.maxValue,
                            steps = gridThickness.sliderSteps,
                            onValueChange = { onGridThicknessChanged(gridThickness.copy(it)) }
                        )
                    }

                    SettingsSectionItemView(
                        title = stringResource(Res.string.contrast).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // The slider reads value, range and steps from the controller rather than
                        // from gridContrast directly.
                        val gridController = gridContrast.controller
                        // Labels map a value of exactly 1.0 to low and exactly 2.0 to medium;
                        // every other value, including intermediate ones, shows high. The chosen
                        // value is wrapped in Contrast and copied into the current gridContrast.
                        SliderView(
                            modifier = sliderModifier,
                            value = gridController.value,
                            valueRange = gridController.minValue..gridController.maxValue,
                            steps = gridController.sliderSteps,
                            getItemText = { value, _ ->
                                when (value) {
                                    1.0f -> stringResource(Res.string.low)
                                    2.0f -> stringResource(Res.string.medium)
                                    else -> stringResource(Res.string.high)
                                }
                            },
                            onValueChange = { onGridContrastChanged(gridContrast.copy(Contrast(it))) }
                        )
                    }
                }

                SettingsSectionView(
                    title = { Text(stringResource(Res.string.lbl_chart_background_contrast)) }
                ) {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.contrast).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        val sliderModifier =
                            if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1.0f)
                        // The value reported here is the same one used as the blend fraction for
                        // the chart background above.
                        SliderView(
                            modifier = sliderModifier,
                            value = backgroundContrast.value,
                            valueRange = backgroundContrast.minValue..backgroundContrast.maxValue,
                            steps = backgroundContrast.sliderSteps,
                            onValueChange = { onBackgroundContrastChanged(BackgroundContrast(it)) }
                        )
                    }
                }

                // The switch row always uses the side-by-side layout, whatever useColumn says, and
                // applies the padding supplied by the row to the switch.
                SettingsSectionView {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.show_fps).toAnnotatedString(),
                        useColumn = false
                    ) { paddingValues ->
                        Switch(
                            checked = showFps,
                            onCheckedChange = onShowFpsChanged,
                            modifier = Modifier.padding(paddingValues)
                        )
                    }
                }
            }
        }

        // Overlays the right edge of the whole screen, on top of the column, and follows the list
        // through the shared adapter.
        InpScrollbarView(
            adapter = scroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
