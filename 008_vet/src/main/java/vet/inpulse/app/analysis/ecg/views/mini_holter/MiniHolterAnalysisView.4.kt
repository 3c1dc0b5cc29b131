package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.floor
import kotlin.math.roundToInt
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineSingleLeadEcgChart
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

// Builds the single lead chart; stays empty until the view has a size and there is data to draw.
private fun createLeadChart(
    viewInfo: SizeAndDensity,
    chartData: List<KrafiksChart>,
    gain: EcgGain,
    chartConfig: ChartSettingsData,
    verticalGraphLines: Int,
    verticalMillimeters: Int,
    speed: EcgSpeed,
    chartSamplingFrequency: Float,
    ecgSignalColor: Color,
    markersColor: Color,
): List<KrafiksChart> {
    return if (
        viewInfo.heightPx > 0 &&
        viewInfo.widthPx > 0 &&
        chartData.isNotEmpty()
    ) viewInfo.createOfflineSingleLeadEcgChart(
        chartData,
        verticalGraphLines,
        verticalMillimeters,
        speed,
        chartSamplingFrequency,
        StandardEcgGain(gain),
        markersColor,
        true,
        false,
        thickness = chartConfig.chartThickness.value,
        pointMarkerThickness = chartConfig.pointMarkerThickness.value,
        lineMarkerThickness = chartConfig.lineMarkerThickness.value,
        pointMarkerOpacity = chartConfig.pointMarkerColorOpacity.value,
        lineMarkerOpacity = chartConfig.lineMarkerColorOpacity.value,
        areaMarkerOpacity = chartConfig.areaMarkerColorOpacity.value,
        color = ecgSignalColor
    )
    else emptyList()
}

/**
 * Builds the grid from the view size and the grid thickness set in the chart settings.
 */
private fun createGrid(
    viewInfo: SizeAndDensity,
    verticalMillimeters: Int,
    chartConfig: ChartSettingsData,
    gridColor: Color,
    gridDivColor: Color,
): Grid {
    return createGridForAll(
        gridColor,
        gridDivColor,
        viewInfo,
        verticalMillimeters,
        chartConfig.gridThickness.value
    )
}

private fun createChartViewState(
    waveformScrollState: WaveformScrollState,
    charts: List<KrafiksChart>,
    backgroundColor: Color,
    grid: Grid,
): WaveformViewState {
    return WaveformViewState(
        charts,
        backgroundColor.toFloat4(),
        scrollState = waveformScrollState,
        grid = grid
    )
}

// Maps a clicked offset to a data index; null when the click lies past the last drawn sample.
private fun clickedIndexOrNull(
    waveformScrollState: WaveformScrollState,
    laneHeightPx: Float,
    lastVisibleViewLane: Int,
    lastDataOffset: Offset,
    laneSize: Int,
    pixelsPerSample: Float,
    clickedOffset: Offset,
): Int? {
    // This lane is counted from the top of the view, without the scroll, because it is compared
    // with lastVisibleViewLane, which is a lane on screen.
    val offsetLane = floor(clickedOffset.y / laneHeightPx).roundToInt()
    // On the lane that holds the last sample, clicks right of that sample fall past the data. On
    // earlier lanes any x is accepted.
    if(
        offsetLane == lastVisibleViewLane && clickedOffset.x > lastDataOffset.x
    ) return null
    // Clicks below the last drawn sample are ignored, whatever their x.
    if (clickedOffset.y > lastDataOffset.y) return null
    // Unlike offsetLane, this lane adds the scroll position, so it counts lanes from the start of
    // the data and can exceed the last visible lane.
    val lane = floor((clickedOffset.y + waveformScrollState.scrollPosition) / laneHeightPx).roundToInt()
    val initialLaneIndex = laneSize * lane
    // Both the x offset and the lane start are counted in samples, so the result indexes the flat
    // data. Example: laneSize 1000, lane 2, x 150 px at 1.5 px per sample gives 100 + 2000 = 2100.
    val clickedIndex = (clickedOffset.x / pixelsPerSample).roundToInt() + initialLaneIndex
    return clickedIndex
}

private fun onChartSizeChanged(
    onViewInfoChanged: (SizeAndDensity) -> Unit,
    density: Density,
    size: IntSize,
) {
    // SizeAndDensity takes width before height, the reverse of the usual reading order.
    onViewInfoChanged(SizeAndDensity(size.width, size.height, density))
}

// A tap cancels the ruler drag while the ruler mode is on.
private fun cancelRulerDragOnTap(
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
) {
    if (arrhythmiaRulerModeEnabled.value) {
        arrhythmiaRulerDragState.value = DragState.DragCancel
    }
}

// Screenshot preview and ruler mode exclude each other; toggling either cancels the ruler drag.
private fun setScreenshotPreview(
    showScreenshotPreview: MutableState<Boolean>,
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    enabled: Boolean,
) {
    showScreenshotPreview.value = enabled
    // Ruler mode is switched off even when enabled is false, so closing the preview also leaves
    // the ruler off.
    arrhythmiaRulerModeEnabled.value = false
    arrhythmiaRulerDragState.value = DragState.DragCancel
}

private fun setArrhythmiaRulerMode(
    arrhythmiaRulerModeEnabled: MutableState<Boolean>,
    showScreenshotPreview: MutableState<Boolean>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    enabled: Boolean,
) {
    // Screenshot preview is cleared even when enabled is false, so turning the ruler off also
    // closes the preview.
    arrhythmiaRulerModeEnabled.value = enabled
    showScreenshotPreview.value = false
    arrhythmiaRulerDragState.value = DragState.DragCancel
}
