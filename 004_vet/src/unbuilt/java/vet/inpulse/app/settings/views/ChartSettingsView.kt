/*
 * ChartSettingsView shows a live ECG preview card above a scrollable list of chart style settings.
 * The caller owns every setting and gets changes only through the callbacks, so the preview
 * changes when new values are passed back in. Data flows one way: the card reports its pixel size
 * into viewSize, which sets how many samples fit (dataSize). Those samples, recorded or synthetic,
 * are wrapped with markers, then combined with the style settings into charts and a grid, and
 * finally into one WaveformViewState that ChartCardContent draws with a remembered WaveformApp.
 * The measured width decides, at 610 dp, whether the settings sections get useColumn = true.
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.github.ajalt.colormath.model.HSV

import kotlin.math.ceil
import kotlin.math.sin

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.generated.resources.Res
import vet.inpulse.app.generated.resources.settings_graph_label_background
import vet.inpulse.app.generated.resources.settings_graph_label_grid
import vet.inpulse.app.generated.resources.settings_graph_label_marker_back
import vet.inpulse.app.generated.resources.settings_graph_label_marker_lines
import vet.inpulse.app.generated.resources.settings_graph_label_marker_points
import vet.inpulse.app.generated.resources.settings_menu_line_thickness
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.MarkerData
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.krafiks.calculateChartMaxSamples
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.BackgroundContrast
import vet.inpulse.app.shared.settings.data.ChartColorOpacity
import vet.inpulse.app.shared.settings.data.GridContrast
import vet.inpulse.app.shared.settings.data.Thickness
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.theme.EcgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.krafiks.CircularFloatArray
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Stateless apart from the layout and derived chart state it remembers; a null chartData makes the
 * preview draw a sine wave, and each rMarkers entry becomes a point marker at that sample index.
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
    // writes the real maxWidth.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Stays null until the chart card reports its size; while null, dataSize falls back to 10
    // samples, charts is an empty list and grid is null.
    var viewSize: SizeAndDensity? by remember { mutableStateOf(null) }
    // Recomputed only when viewWidth changes; for example 600 dp gives true and 700 dp gives
    // false.
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 610.dp } }

    val lazyListState = rememberLazyListState()
    // The same lazyListState drives both the settings list and the scrollbar at the bottom, which
    // keeps the scrollbar in step with the list.
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    val isDarkTheme = LocalIsDarkTheme.current
    // The contrast slider blends from the theme background toward pure black in dark theme or pure
    // white in light theme.
    val backColorMax = if (isDarkTheme) Color.Black else Color.White
    // Fraction 0 keeps the theme background, 1 gives backColorMax and 0.5 is halfway; the change
    // is animated instead of jumping.
    val backgroundColor by animateColorAsState(
        lerp(
            start = MaterialTheme.colorScheme.background,
            stop = backColorMax,
            fraction = backgroundContrast.value
        )
    )

    val ecgSignalColor = EcgAnalysisColorsStyle.current.ecgSignal
    val ecgLabelColor = MaterialTheme.colorScheme.onSurface

    // In dark theme the contrast is inverted, so a minor contrast of 0.2 becomes a brightness of
    // 0.8 and the lines still stand out against a dark background.
    val gridMinorContrastValue by remember(isDarkTheme, gridContrast) {
        derivedStateOf {
            if (isDarkTheme) 1f - gridContrast.minor else gridContrast.minor
        }
    }
    val gridMajorContrastValue by remember(isDarkTheme, gridContrast) {
        derivedStateOf {
            if (isDarkTheme) 1f - gridContrast.major else gridContrast.major
        }
    }
    // HSV with zero hue and zero saturation is a pure gray whose brightness is the derived
    // contrast value.
    val gridColor by animateColorAsState(
        targetValue = HSV(0f, 0f, gridMinorContrastValue).toColor()
    )
    val gridDivColor by animateColorAsState(
        targetValue = HSV(0f, 0f, gridMajorContrastValue).toColor()
    )
    val markersColor = MaterialTheme.colorScheme.primary

    val waveformApp = remember { WaveformApp() }
    val ecgSpeed = EcgSpeed.default
    val ecgGain = EcgGain.default
    // Fixed preview parameters: 500 samples per second and a grid 6 squares tall at 5 mm each,
    // giving 30 vertical millimeters.
    val samplingFrequency = 500f
    val verticalSquaresInGrid = 6
    val numVerticalMillimeters = verticalSquaresInGrid * 5

    // Sample count that fits the measured chart area at the default speed, capped by the recorded
    // data length; for example room for 2000 samples with 1500 recorded gives 1500.
    val dataSize by remember(viewSize, chartData) {
        derivedStateOf {
            val size = viewSize ?: return@derivedStateOf 10
            val (widthPx, heightPx) = size

            val chartMaxSamples = calculateChartMaxSamples(
                speed = ecgSpeed.speedValue,
                samplingRate = samplingFrequency,
                height = heightPx,
                width = widthPx,
                numVerticalMillimeters = numVerticalMillimeters
            )

            // With no recorded data the sine wave is generated to fill the whole fitted width.
            chartData?.size?.let { chartMaxSamples.coerceAtMost(it) } ?: chartMaxSamples
        }
    }

    // The waveform and its markers are rebuilt whenever the sample count, marker color or R marker
    // positions change. chartData is also a key, so a new data array is always picked up.
    val ecgChartData by remember(dataSize, chartData, markersColor, rMarkers) {
        derivedStateOf {
            // Copies the first dataSize samples starting at index 0, so the preview always begins
            // at the start of the recording.
            val dataConverted = CircularFloatArray(dataSize, false, 1).apply {
                if (chartData != null) {
                    addData(chartData, 0, dataSize)
                } else {
                    // Sample sine wave shown when there is no recorded data
                    repeat(dataSize) { time -> addData(sin(time / 30f) * 2) }
                }
            }

            WaveformData.Static(dataConverted).apply {
                // Each R marker index becomes a point marker on the waveform.
                markers.addAll(
                    rMarkers.map { index -> MarkerData.Point(index) }
                )
                // A line marker is placed halfway along the window; with 1000 samples ceil(2500 /
                // 5) gives index 500.
                markers.add(MarkerData.Line(index = ceil((2.5f * dataSize) / 5f).toInt()))
                markers.add(
                    MarkerData.Area(
                        range = (ceil(((4f * dataSize) / 5f)).toInt())..(ceil((4.5f * dataSize) / 5f).toInt()),
                        color = markersColor.copy(alpha = 0.5f)
                    )
                )
            }
        }
    }

    // Rebuilt when the size, the waveform or any thickness, opacity or signal color setting
    // changes; returns an empty list until the view size is known.
    val charts by remember(
        viewSize,
        ecgChartData,
        chartThickness,
        pointMarkerThickness,
        pointMarkerColorOpacity,
        lineMarkerThickness,
        lineMarkerColorOpacity,
        areaMarkerColorOpacity,
        ecgSignalColor,
    ) {
        derivedStateOf {
            val size = viewSize ?: return@derivedStateOf emptyList()
            // The preview holds a single lead labeled D2.
            val data = listOf(OfflineEcgChartData("D2", ecgChartData))
            val ecgGainData = StandardEcgGain(ecgGain)

            createOfflineMultiLeadEcgCharts(
                sizeAndDensity = size,
                ecgChartData = data,
                ecgLabelColor = ecgLabelColor,
                ecgSignalColor = ecgSignalColor,
                gridColor = gridColor,
                gridSplitColor = gridDivColor,
                ecgSpeed = ecgSpeed,
                samplingFrequency = samplingFrequency,
                ecgGain = ecgGainData,
                isRealTime = false,
                isDetermined = false,
                numVerticalMillimeters = numVerticalMillimeters,
                textLabelColor = markersColor,
                labelEnabled = true,
                showLabels = false,
                thickness = chartThickness.value,
                pointThickness = pointMarkerThickness.value,
                pointColorOpacity = pointMarkerColorOpacity.value,
                lineThickness = lineMarkerThickness.value,
                lineColorOpacity = lineMarkerColorOpacity.value,
                areaColorOpacity = areaMarkerColorOpacity.value,
            )
        }
    }

    // The animated grid colors are keys, so the grid is rebuilt on every frame of a contrast
    // animation; it is null until the view size is known.
    val grid by remember(viewSize, gridThickness, gridColor, gridDivColor) {
        derivedStateOf {
            val size = viewSize ?: return@derivedStateOf null
            createGridForAll(
                color = gridColor,
                dividerColor = gridDivColor,
                size = size,
                numMillimeters = numVerticalMillimeters,
                thickness = gridThickness.value
            )
        }
    }

    // Remembered per charts and grid, so the view state is rebuilt only when charts, background or
    // grid change; it reads them together into one view state.
    val chartState by remember(charts, grid) {
        // The animated background color is converted to the four-float form the waveform renderer
        // takes.
        derivedStateOf {
            WaveformViewState(
                graphs = charts,
                backgroundColor = backgroundColor.toFloat4(),
                grid = grid,
            )
        }
    }
    // Keyed on the current density, so the value passed to the card follows any density change.
    val density = key(LocalDensity.current) { LocalDensity.current }
    BoxWithConstraints(modifier) {
        // Writing the width during composition feeds useColumn, which reshapes the settings
        // sections on the next pass.
        viewWidth = maxWidth
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val cardElevation = 3.dp
            // The same elevation is given for every interaction state, so the card's shadow does
            // not change when it is pressed, hovered, focused or dragged; it takes 30 % of the
            // column height.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.3f),
                elevation = CardDefaults.cardElevation(
                    defaultElevation = cardElevation,
                    pressedElevation = cardElevation,
                    hoveredElevation = cardElevation,
                    focusedElevation = cardElevation,
                    draggedElevation = cardElevation,
                    disabledElevation = cardElevation,
                ),
                shape = MaterialTheme.shapes.extraLarge,
            ) {
                // Reporting the card size here is what starts the whole chain of derived values:
                // dataSize, the waveform, the charts and the grid.
                ChartCardContent(
                    density = density,
                    chartState = chartState,
                    waveformApp = waveformApp,
                    showFps = showFps,
                    onViewSizeChanged = { viewSize = it }
                )
            }
            // weight(1f) gives the settings list all the height left below the preview card.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                state = lazyListState
            ) {
                // Each section gets the same useColumn flag, so all sections switch layout
                // together at the 610 dp width.
                SettingsSectionView(
                    header = { Text(stringResource(Res.string.settings_menu_line_thickness)) }
                ) {
                    ChartThicknessSection(
                        useColumn = useColumn,
                        chartThickness = chartThickness,
                        onChartThicknessChanged = onChartThicknessChanged
                    )
                }
                SettingsSectionView(
                    header = {
                        Text(stringResource(Res.string.settings_graph_label_marker_points))
                    }
                ) {
                    PointMarkerSection(
                        useColumn = useColumn,
                        pointMarkerThickness = pointMarkerThickness,
                        onPointMarkerThicknessChanged = onPointMarkerThicknessChanged,
                        pointMarkerColorOpacity = pointMarkerColorOpacity,
                        onPointMarkerColorOpacityChanged = onPointMarkerColorOpacityChanged
                    )
                }
                SettingsSectionView(
                    header = {
                        Text(stringResource(Res.string.settings_graph_label_marker_lines))
                    }
                ) {
                    LineMarkerSection(
                        useColumn = useColumn,
                        lineMarkerThickness = lineMarkerThickness,
                        onLineMarkerThicknessChanged = onLineMarkerThicknessChanged,
                        lineMarkerColorOpacity = lineMarkerColorOpacity,
                        onLineMarkerColorOpacityChanged = onLineMarkerColorOpacityChanged
                    )
                }
                SettingsSectionView(
                    header = {
                        Text(stringResource(Res.string.settings_graph_label_marker_back))
                    }
                ) {
                    AreaMarkerSection(
                        useColumn = useColumn,
                        areaMarkerColorOpacity = areaMarkerColorOpacity,
                        onAreaMarkerColorOpacityChanged = onAreaMarkerColorOpacityChanged
                    )
                }
                SettingsSectionView(
                    header = { Text(stringResource(Res.string.settings_graph_label_grid)) }
                ) {
                    GridSection(
                        useColumn = useColumn,
                        gridThickness = gridThickness,
                        onGridThicknessChanged = onGridThicknessChanged,
                        gridContrast = gridContrast,
                        onGridContrastChanged = onGridContrastChanged
                    )
                }
                SettingsSectionView(
                    header = { Text(stringResource(Res.string.settings_graph_label_background)) }
                ) {
                    BackgroundSection(
                        useColumn = useColumn,
                        backgroundContrast = backgroundContrast,
                        onBackgroundContrastChanged = onBackgroundContrastChanged
                    )
                }
                // The FPS toggle is the only section shown without a header.
                SettingsSectionView {
                    FpsSection(
                        showFps = showFps,
                        onShowFpsChanged = onShowFpsChanged
                    )
                }
            }
        }
        // Aligned to the end of BoxWithConstraints, outside the padded column, and always visible
        // instead of appearing only while scrolling.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysShow = true
        )
    }
}
