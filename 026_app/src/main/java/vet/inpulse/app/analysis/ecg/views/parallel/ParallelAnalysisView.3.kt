package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.utils.toString

// Converts a vertical pixel offset into a millivolt label with one decimal.
private fun yAxis(
    y: Float,
    pixelsPerMilliVolt: Float,
    gain: Int
): String {
    // Rounds to whole pixel-millivolt units before dividing by the gain, and negates y because
    // screen y grows downward; -100 px at 10 px/mV and gain 2 gives 10 / 2 = 5.0.
    val milliVolts = (-y / pixelsPerMilliVolt).roundToInt().toFloat() / gain

    return milliVolts.toString(1)
}

// Converts a horizontal pixel offset into an absolute time in milliseconds.
private fun xAxis(
    x: Float,
    pixelsPerSample: Float,
    samplingFrequency: Float
): Int {
    val samplesCount = x / pixelsPerSample
    // Sample period in milliseconds; 500 Hz gives 2 ms per sample.
    val tsMillis = 1000f / samplingFrequency

    // Sign is dropped, so offsets on either side of the origin give the same positive duration;
    // 250 px at 2.5 px/sample and 500 Hz is 100 samples x 2 ms = 200.
    return (samplesCount * tsMillis).absoluteValue.roundToInt()
}

@Composable
fun ParallelInferiorMenu(
    modifier: Modifier = Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    selectedLeads: Set<EcgLead>,
    ecgDataType: EcgDataType?,
    selectedTool: ParallelTool,
    showRPeaks: Boolean,
    onShowRPeaksToggle: () -> Unit,
    onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onToolSelected: (ParallelTool) -> Unit,
) {
    val compactMode = remember { mutableStateOf(false) }

    // Keyed on compactMode so the cached modifier is rebuilt when the mode flips; compact items
    // get a fixed 40 dp square, regular ones only a 65 dp height.
    val itemsModifier = remember(compactMode.value) {
        derivedStateOf {
            if (compactMode.value) Modifier.size(40.dp) else Modifier.height(65.dp)
        }
    }
    val density = LocalDensity.current
    // Starts at 0 until the leads selector reports its measured height back through this state.
    val leadsSelectorHeightPx = remember { mutableStateOf(0) }

    // The constraints scope is passed down so the content can size itself against the available
    // space.
    BoxWithConstraints {
        ParallelInferiorMenuContent(
            modifier = modifier,
            compactMode = compactMode,
            selectedTool = selectedTool,
            onToolSelected = onToolSelected,
            itemsModifier = itemsModifier,
            ecgDataType = ecgDataType,
            showRPeaks = showRPeaks,
            ecgGain = ecgGain,
            onEcgGainSelected = onEcgGainSelected,
            ecgSpeed = ecgSpeed,
            onEcgSpeedSelected = onEcgSpeedSelected,
            selectedLeads = selectedLeads,
            onSelectedLeadsChanged = onSelectedLeadsChanged,
            leadsSelectorHeightPx = leadsSelectorHeightPx,
            density = density,
            onShowRPeaksToggle = onShowRPeaksToggle,
            scope = this,
        )
    }
}

private fun createSizeAndDensity(
    density: Density,
    viewSize: MutableState<IntSize>,
): SizeAndDensity = SizeAndDensity(
    widthPx = viewSize.value.width,
    heightPx = viewSize.value.height,
    density = density,
)

private fun createEcgCharts(
    selectedEcgGain: EcgGain,
    chartsConfig: ChartSettingsData,
    nativeCharts: List<Any>,
    ecgColor: Color,
    selectedEcgSpeed: EcgSpeed,
    chartSamplingFrequency: Float,
    isZoomAutomatic: Boolean,
    viewInfo: State<SizeAndDensity>,
    labelColor: State<Color>,
    dividerColor: State<Color>,
    gridDivColor: State<Color>,
    pointMarkerColor: State<Color>,
    pointMarkersAllowedLead: State<Set<String>>,
): List<KrafiksChart> =
    if (viewInfo.value.heightPx <= 0 || viewInfo.value.widthPx <= 0) {
        emptyList()
    } else {
        createOfflineMultiLeadEcgCharts(
            viewInfo = viewInfo.value,
            charts = nativeCharts,
            labelColor = labelColor.value,
            ecgLabelsColor = ecgColor,
            labelsBackgroundColor = dividerColor.value,
            gridDivColor = gridDivColor.value,
            selectedEcgSpeed = selectedEcgSpeed,
            samplingFrequency = chartSamplingFrequency,
            selectedEcgGain = StandardEcgGain(selectedEcgGain),
            isZoomAutomatic = isZoomAutomatic,
            fillVerticalGrid = true,
            horizontalMarkerColor = pointMarkerColor.value,
            showLabels = true,
            drawOnlyBeatModels = false,
            pointMarkersAllowedFor = pointMarkersAllowedLead.value,
            lineThickness = chartsConfig.chartThickness.value,
            pointMarkerThicknessPx = chartsConfig.pointMarkerThickness.value,
            pointMarkerOpacity = chartsConfig.pointMarkerColorOpacity.value,
            lineMarkerThicknessPx = chartsConfig.lineMarkerThickness.value,
            lineMarkerOpacity = chartsConfig.lineMarkerColorOpacity.value,
            areaMarkerOpacity = chartsConfig.areaMarkerColorOpacity.value,
            gridThicknessPx = chartsConfig.gridThickness.value,
        )
    }

private fun createGrid(
    verticalMillimeters: Int,
    chartsConfig: ChartSettingsData,
    dividerColor: State<Color>,
    gridDivColor: State<Color>,
    viewInfo: State<SizeAndDensity>,
): Grid = createGridForAll(
    verticalColor = dividerColor.value,
    horizontalColor = gridDivColor.value,
    viewInfo = viewInfo.value,
    verticalMillimeters = verticalMillimeters,
    gridThicknessPx = chartsConfig.gridThickness.value,
)

private fun createWaveformViewState(
    waveformScrollState: WaveformScrollState,
    charts: State<List<KrafiksChart>>,
    backgroundColor: State<Color>,
    grid: State<Grid>,
): WaveformViewState = WaveformViewState(
    waveformScrollState = waveformScrollState,
    charts = charts.value,
    backgroundColor = backgroundColor.value.toFloat4(),
    grid = grid.value,
)

private fun pixelsPerSampleFor(
    verticalMillimeters: Int,
    selectedEcgSpeed: EcgSpeed,
    chartSamplingFrequency: Float,
    viewInfo: State<SizeAndDensity>,
): Float = if (viewInfo.value.heightPx <= 0) {
    1f
} else {
    calculatePixelsPerSample(
        heightPx = viewInfo.value.heightPx,
        verticalMillimeters = verticalMillimeters,
        speedValue = selectedEcgSpeed.speedValue,
        samplingFrequencyHz = chartSamplingFrequency,
    )
}

private fun pixelsPerMillimeter(
    verticalMillimeters: Int,
    viewInfo: State<SizeAndDensity>,
): Float = if (viewInfo.value.heightPx <= 0) {
    1f
} else {
    viewInfo.value.heightPx / verticalMillimeters.toFloat()
}

// Maps a tap to a sample index; taps past the drawn signal give null.
private fun clickedSampleIndex(
    waveformScrollState: WaveformScrollState,
    visibleEndPx: State<Float>,
    pixelsPerSample: State<Float>,
    clickedOffset: Offset,
): Int? =
    if (clickedOffset.x > visibleEndPx.value) {
        null
    } else {
        ((clickedOffset.x + waveformScrollState.scrollPosition) / pixelsPerSample.value).roundToInt()
    }

private fun updateViewSize(
    viewSize: MutableState<IntSize>,
    size: IntSize,
) {
    // Replacing the value triggers recomposition of everything that reads the view size, including
    // the chart and grid builders.
    viewSize.value = size
}

private fun onChartTap(
    selectedTool: MutableState<ParallelTool>,
    clickedOffset: MutableState<Offset>,
    clickState: MutableState<ClickState>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    offset: Offset,
) {
    // Only morphology selection records the tap as a primary click; the arrhythmia ruler treats a
    // tap as cancelling any drag in progress, and the other tools ignore taps.
    when (selectedTool.value) {
        ParallelTool.MORPHOLOGY_SELECTION -> {
            // The offset is stored before the click state changes, so anything reacting to the
            // click reads the new position.
            clickedOffset.value = offset
            clickState.value = ClickState.PrimaryClicked
        }

        ParallelTool.ARRHYTHMIA_RULER -> {
            arrhythmiaRulerDragState.value = DragState.DragCancel
        }

        ParallelTool.RULER,
        ParallelTool.SCREENSHOT_SELECTION,
        -> Unit
    }
}
