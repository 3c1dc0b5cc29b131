/*
 * Every reader and writer here only unwraps or assigns a Compose state holder, so callers pass in
 * the holders and get current values on each call. Chart building and pixel scaling both read the
 * stored size, which updateViewInfo writes from layout. That stored size gates buildEcgCharts and
 * sets the scale in computePixelsPerSample. Taps go through onChartTapped into the click and
 * offset states. findClickedIndex then turns a tap's x position, the scroll position and the pixel
 * scale into a sample index.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import vet.inpulse.app.CustomEcgGain
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgSpeed

// This file holds part of the HRV graph helpers: state readers and writers for the
// graph and ECG chart views, plus the functions that build chart data and handle
// size, click and index lookups for them.
private fun isSelectRegionHovered(state: State<Boolean>) = state.value

/**
 * findClickedIndex reads this value as the divisor that turns pixel positions into sample indices.
 */
private fun pixelsPerSample(state: State<Float>) = state.value

private fun setPixelsPerSample(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun selectorsColor(state: State<Color>) = state.value

private fun selectorsBackgroundColor(state: State<Color>) = state.value

/**
 * Read as a raw float through floatValue, then wrapped in CustomEcgGain when charts are built.
 */
private fun customEcgGain(state: MutableFloatState) = state.floatValue

private fun setCustomEcgGain(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun backgroundColor(state: State<Color>) = state.value

private fun ecgLabelColor(state: State<Color>) = state.value

private fun gridMinorValue(state: State<Float>) = state.value

private fun gridMajorValue(state: State<Float>) = state.value

private fun gridColor(state: State<Color>) = state.value

private fun gridDivColor(state: State<Color>) = state.value

private fun markersColor(state: State<Color>) = state.value

private fun viewInfo(state: MutableState<SizeAndDensity>) = state.value

private fun setViewInfo(state: MutableState<SizeAndDensity>, value: SizeAndDensity) {
    state.value = value
}

/**
 * Returns an empty list until the stored view size has a positive width and height and chartData
 * is present. For example, a 0 by 0 size before the first layout yields no charts. All colors, the
 * gain and the size are read from their states at call time, so a fresh call picks up the latest
 * values.
 */
private fun buildEcgCharts(
    chartData: OfflineEcgChartData?,
    waveformsInfos: AnalysisWaveformsInfos,
    chartConfig: ChartSettingsData,
    ecgSignalColor: Color,
    ecgSpeed: EcgSpeed,
    verticalMillimeters: Int,
    viewInfoState: MutableState<SizeAndDensity>,
    customEcgGainState: MutableFloatState,
    ecgLabelColorState: State<Color>,
    gridColorState: State<Color>,
    gridDivColorState: State<Color>,
    markersColorState: State<Color>
) = if (viewInfo(viewInfoState).heightPx > 0 && viewInfo(viewInfoState).widthPx > 0 && chartData != null) {
    // The single chartData is wrapped in a list, so charts are built for this one dataset. Path
    // merging and the noise filter are turned off.
    createOfflineMultiLeadEcgCharts(
        viewInfo(viewInfoState),
        listOf(chartData),
        ecgLabelColor(ecgLabelColorState),
        ecgSignalColor,
        gridColor(gridColorState),
        gridDivColor(gridDivColorState),
        ecgSpeed,
        waveformsInfos.chartSamplingFrequency,
        CustomEcgGain(customEcgGain(customEcgGainState)),
        true,
        false,
        verticalMillimeters,
        markersColor(markersColorState),
        shouldOptimizePathMerging = false,
        shouldUseNoiseFilter = false,
        chartThickness = chartConfig.chartThickness.value,
        pointMarkerThickness = chartConfig.pointMarkerThickness.value,
        pointMarkerColorOpacity = chartConfig.pointMarkerColorOpacity.value,
        lineMarkerThickness = chartConfig.lineMarkerThickness.value,
        lineMarkerColorOpacity = chartConfig.lineMarkerColorOpacity.value,
        areaMarkerColorOpacity = chartConfig.areaMarkerColorOpacity.value,
        gridThickness = chartConfig.gridThickness.value
    )
} else {
    emptyList()
}

private fun charts(state: State<List<KrafiksChart>>) = state.value

/**
 * The charts list is read once, when this is called, so a later change to chartsState needs a new
 * WaveformViewState. The background color is converted with toFloat4 and no listener is attached.
 */
private fun createWaveformViewState(
    waveformScrollState: WaveformScrollState,
    chartsState: State<List<KrafiksChart>>,
    backgroundColorState: State<Color>
) = WaveformViewState(
    charts = charts(chartsState),
    backgroundColor = backgroundColor(backgroundColorState).toFloat4(),
    scrollState = waveformScrollState,
    listener = null
)

private fun chartViewState(state: State<WaveformViewState>) = state.value

private fun visibleFirstDownSampledAbsoluteIndex(state: State<Int>) = state.value

private fun visibleLastDownSampledAbsoluteIndex(state: State<Int>) = state.value

/**
 * Only the height is checked, not the width. If the height is zero or negative, the result is 1f
 * rather than a computed scale, which gives a nonzero value if the result is later stored as the
 * divisor used in findClickedIndex.
 */
private fun computePixelsPerSample(
    verticalMillimeters: Int,
    ecgSpeed: EcgSpeed,
    waveformsInfos: AnalysisWaveformsInfos,
    viewInfoState: MutableState<SizeAndDensity>
): Float = if (viewInfo(viewInfoState).heightPx > 0) {
    calculatePixelsPerSample(
        viewInfo(viewInfoState).heightPx,
        verticalMillimeters,
        ecgSpeed.speedValue,
        waveformsInfos.chartSamplingFrequency
    )
} else {
    1f
}

private fun visibleEndPx(state: State<Float>) = state.value

private fun clickState(state: MutableState<ClickState>) = state.value

private fun setClickState(state: MutableState<ClickState>, value: ClickState) {
    state.value = value
}

private fun clickedOffset(state: MutableState<Offset>) = state.value

private fun setClickedOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

/**
 * A tap to the right of visibleEndPx gives null. Otherwise the scroll position is added to x to
 * get an absolute pixel position, which is divided by pixels per sample and rounded. For example,
 * x = 120, scroll = 380 and 2.5 px per sample give 500 / 2.5 = 200. A result of 200.5 would round
 * to 201.
 */
private fun findClickedIndex(
    waveformScrollState: WaveformScrollState,
    visibleEndPxState: State<Float>,
    pixelsPerSampleState: State<Float>,
    clickedOffset: Offset
): Int? = if (clickedOffset.x > visibleEndPx(visibleEndPxState)) {
    null
} else {
    ((clickedOffset.x + waveformScrollState.scrollPosition) / pixelsPerSample(pixelsPerSampleState)).roundToInt()
}

/**
 * SizeAndDensity takes the width first, then the height, then the density. That is the same order
 * in which buildEcgCharts and computePixelsPerSample read widthPx and heightPx.
 */
private fun updateViewInfo(density: Density, viewInfoState: MutableState<SizeAndDensity>, size: IntSize) {
    setViewInfo(viewInfoState, SizeAndDensity(size.width, size.height, density))
}

private fun onChartTapped(
    clickedOffsetState: MutableState<Offset>,
    clickStateState: MutableState<ClickState>,
    offset: Offset
) {
    // The offset is written before the click state changes, so it is already in place whenever
    // PrimaryClicked is observed.
    setClickedOffset(clickedOffsetState, offset)
    setClickState(clickStateState, ClickState.PrimaryClicked)
}
