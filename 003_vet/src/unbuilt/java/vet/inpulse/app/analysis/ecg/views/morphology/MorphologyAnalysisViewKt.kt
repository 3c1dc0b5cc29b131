/*
 * Builds the inputs for the morphology ECG chart and turns taps into sample positions. The stored
 * view size and a Density form a SizeAndDensity, which createCharts needs with a positive width
 * and height before it builds any chart. Those charts, the background colour and a scroll state
 * make up the WaveformViewState. pixelsPerSampleFor turns view height, vertical divisions, paper
 * speed and sampling frequency into a pixel scale, which clickedPixelIndex uses with the scroll
 * position to map a tap's x to a sample index. onClick stores the tap position and raises the
 * click state that other code reacts to.
 */
package vet.inpulse.app.analysis.ecg.views.morphology

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

// This file holds one part of the morphology analysis view's helper functions.
// It reads and writes the observed state values and builds the chart, waveform
// and click-handling values that the view uses.
private fun readBackgroundColor(backgroundColor: State<Color>): Color {
    return backgroundColor.value
}

private fun readChartsVisible(chartsIsVisible: State<Boolean>): Boolean {
    return chartsIsVisible.value
}

private fun readGridMinorValue(gridMinorValue: State<Float>): Float {
    return gridMinorValue.value
}

private fun readGridMajorValue(gridMajorValue: State<Float>): Float {
    return gridMajorValue.value
}

private fun readGridColor(gridColor: State<Color>): Color {
    return gridColor.value
}

private fun readGridDivColor(gridDivColor: State<Color>): Color {
    return gridDivColor.value
}

private fun readViewSize(viewSize: MutableState<IntSize>): IntSize {
    return viewSize.value
}

private fun writeViewSize(viewSize: MutableState<IntSize>, size: IntSize) {
    viewSize.value = size
}

/**
 * Pairs the view size currently stored, in pixels, with the receiver Density, so the result
 * changes whenever writeViewSize stores a new size.
 */
private fun Density.sizeAndDensity(viewSize: MutableState<IntSize>): SizeAndDensity {
    return readViewSize(viewSize).let { size ->
        SizeAndDensity(
            widthPx = size.width,
            heightPx = size.height,
            density = this
        )
    }
}

private fun readViewInfo(viewInfo: State<SizeAndDensity>): SizeAndDensity {
    return viewInfo.value
}

private fun createCharts(
    chartData: OfflineEcgChartData?,
    gain: EcgGain,
    chartConfig: ChartSettingsData,
    ecgLabelColor: Color,
    ecgSignalColor: Color,
    speed: EcgSpeed,
    chartSamplingFrequency: Float,
    verticalMillimeters: Int,
    markersColor: Color,
    viewInfo: State<SizeAndDensity>,
    gridColor: State<Color>,
    gridDivColor: State<Color>,
): List<KrafiksChart> {
    // Both dimensions must be above zero: a 0 by 0 or negative size skips the chart builder and
    // yields an empty list. Each readViewInfo call reads the state's current value, so the check
    // and the displayParams argument see the same value within one call.
    return if (readViewInfo(viewInfo).heightPx > 0 && readViewInfo(viewInfo).widthPx > 0) {
        // Only the single lead in chartData is wrapped in a one-item list; a null chartData makes
        // this branch null as well.
        chartData?.let {data ->
            createOfflineMultiLeadEcgCharts(
                displayParams = readViewInfo(viewInfo),
                ecgDataMultiLead = listOf(data),
                labelTextColor = ecgLabelColor,
                ecgDataColor = ecgSignalColor,
                gridMajorColor = readGridColor(gridColor),
                gridMinorColor = readGridDivColor(gridDivColor),
                speed = speed,
                samplingFrequency = chartSamplingFrequency,
                gain = StandardEcgGain(gain),
                hasXAxis = true,
                hasYAxis = true,
                verticalDivs = verticalMillimeters,
                markerPointColor = markersColor,
                false,
                chartThickness = chartConfig.chartThickness.value,
                pointMarkerThickness = chartConfig.pointMarkerThickness.value,
                pointMarkerOpacity = chartConfig.pointMarkerColorOpacity.value,
                lineMarkerThickness = chartConfig.lineMarkerThickness.value,
                lineMarkerOpacity = chartConfig.lineMarkerColorOpacity.value,
                areaMarkerOpacity = chartConfig.areaMarkerColorOpacity.value,
                divisionStrokeWidthPx = chartConfig.gridThickness.value,
            )
        }
    } else {
        // The elvis operator folds both null cases, a missing size and missing data, into an empty
        // list, so callers always get a list and never null.
        null
    } ?: listOf()
}

private fun readChart(chart: State<List<KrafiksChart>>): List<KrafiksChart> {
    return chart.value
}

private fun createWaveformViewState(
    waveformScrollState: WaveformScrollState,
    chart: State<List<KrafiksChart>>,
    backgroundColor: State<Color>,
): WaveformViewState {
    // Charts and colour are read at call time, and the colour is converted with toFloat4 into the
    // form the canvas expects; the scroll state is passed on as given.
    return WaveformViewState(
        baseCharts = readChart(chart),
        canvasBackgroundColor = readBackgroundColor(backgroundColor).toFloat4(),
        scrollState = waveformScrollState,
    )
}

private fun readChartState(chartState: State<WaveformViewState>): WaveformViewState {
    return chartState.value
}

private fun readVisibleStartIndex(visibleStartIndex: State<Int>): Int {
    return visibleStartIndex.value
}

private fun readVisibleEndIndex(visibleEndIndex: State<Int>): Int {
    return visibleEndIndex.value
}

private fun pixelsPerSampleFor(
    verticalMillimeters: Int,
    speed: EcgSpeed,
    chartSamplingFrequency: Float,
    viewInfo: State<SizeAndDensity>,
): Float {
    // Only the view height takes part in the scale, together with the vertical divisions, speed
    // and sampling frequency, so a change in width leaves the pixels per sample unchanged.
    return calculatePixelsPerSample(
        heightPx = readViewInfo(viewInfo).heightPx,
        divsPerY = verticalMillimeters,
        speedValue = speed.speedValue,
        samplingFrequency = chartSamplingFrequency,
    )
}

private fun readPixelsPerSample(pixelsPerSample: State<Float>): Float {
    return pixelsPerSample.value
}

private fun readVisibleEndPx(visibleEndPx: State<Float>): Float {
    return visibleEndPx.value
}

private fun readClickState(clickState: MutableState<ClickState>): ClickState {
    return clickState.value
}

private fun writeClickState(clickState: MutableState<ClickState>, state: ClickState) {
    clickState.value = state
}

private fun readClickedOffset(clickedOffset: MutableState<Offset>): Offset {
    return clickedOffset.value
}

private fun writeClickedOffset(clickedOffset: MutableState<Offset>, offset: Offset) {
    clickedOffset.value = offset
}

private fun readMorphologySelectionDragState(morphologySelectionDragState: MutableState<DragState>): DragState {
    return morphologySelectionDragState.value
}

private fun writeMorphologySelectionDragState(
    morphologySelectionDragState: MutableState<DragState>,
    state: DragState,
) {
    morphologySelectionDragState.value = state
}

/**
 * The start is held in a MutableFloatState and read through floatValue, so it is always a number,
 * while the end below is a nullable MutableState.
 */
private fun readMorphologySelectionStart(morphologySelectionStart: MutableFloatState): Float {
    return morphologySelectionStart.floatValue
}

private fun writeMorphologySelectionStart(morphologySelectionStart: MutableFloatState, f: Float) {
    morphologySelectionStart.floatValue = f
}

private fun readMorphologySelectionEnd(morphologySelectionEnd: MutableState<Float?>): Float? {
    return morphologySelectionEnd.value
}

private fun writeMorphologySelectionEnd(morphologySelectionEnd: MutableState<Float?>, f: Float?) {
    morphologySelectionEnd.value = f
}

private fun readMorphologySelectionDirection(
    morphologySelectionDirection: MutableState<DragDirection>,
): DragDirection {
    return morphologySelectionDirection.value
}

private fun writeMorphologySelectionDirection(
    morphologySelectionDirection: MutableState<DragDirection>,
    direction: DragDirection,
) {
    morphologySelectionDirection.value = direction
}

/**
 * Receiver is the scroll state, so its scrollPosition shifts the tap from screen space into the
 * full waveform's pixel space.
 */
private fun WaveformScrollState.clickedPixelIndex(
    visibleEndPx: State<Float>,
    pixelsPerSample: State<Float>,
    clickedOffset: Offset,
): Int? {
    // A tap to the right of the visible end gives null, meaning no sample; a tap exactly at the
    // visible end still maps to a sample.
    return if (clickedOffset.x > readVisibleEndPx(visibleEndPx)) {
        null
    } else {
        ((clickedOffset.x + this.scrollPosition) / readPixelsPerSample(pixelsPerSample)).roundToInt()
    }
}

/**
 * Storing the new size changes what sizeAndDensity returns, and with it whether createCharts
 * builds anything.
 */
private fun onViewSizeChanged(viewSize: MutableState<IntSize>, size: IntSize) {
    writeViewSize(viewSize, size)
}

private fun onClick(
    clickedOffset: MutableState<Offset>,
    clickState: MutableState<ClickState>,
    offset: Offset,
) {
    // The offset is written before the state switches to PrimaryClicked, so any code that reads
    // the offset once it sees the click finds the new position rather than the previous one.
    writeClickedOffset(clickedOffset, offset)
    writeClickState(clickState, ClickState.PrimaryClicked)
}
