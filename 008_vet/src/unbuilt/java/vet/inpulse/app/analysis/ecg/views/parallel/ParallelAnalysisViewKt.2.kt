/*
 * Holds the helpers behind a parallel ECG analysis view: builders that turn Compose State holders
 * into charts, a grid, a WaveformViewState and scale factors, plus one-line readers and writers
 * for click, tool, morphology-selection and ruler state. The builders return neutral results, an
 * empty chart list or a scale of 1, while the view has no measured size, so they can run before
 * layout. Every reader shown reads the holder's value at call time, so when it is called inside
 * composition or derived state, later writes to that holder are picked up. clickIndexFor combines
 * the scroll position, the visible end and pixels per sample to turn a screen x into a sample
 * index.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Builds the multi-lead ECG charts once the view has been measured; empty before that.
 */
private fun buildEcgCharts(
    ecgGain: EcgGain,
    chartConfig: ChartSettingsData,
    chartData: List<KrafiksChart>,
    ecgSignalColor: Color,
    speed: EcgSpeed,
    chartSamplingFrequency: Float,
    isZoomAutomatic: Boolean,
    viewInfo: State<SizeAndDensity>,
    ecgLabelColor: State<Color>,
    gridColor: State<Color>,
    gridDivColor: State<Color>,
    markersColor: State<Color>,
): List<KrafiksChart> {
    // A height or width of zero or below means layout has not yet sized the view, so no charts are
    // built and the caller gets an empty list.
    if (viewInfoOf(viewInfo).heightPx <= 0 || viewInfoOf(viewInfo).widthPx <= 0) return emptyList()
    // Reads the size once so the same snapshot is handed to the chart factory as its skia
    // argument.
    val currentViewInfo = viewInfoOf(viewInfo)
    // The flags are fixed for this view: horizontal pagination, not real time and not print. The
    // gain is wrapped in StandardEcgGain, and every thickness and opacity comes from the current
    // value of the matching chart setting.
    return createOfflineMultiLeadEcgCharts(
        skia = currentViewInfo,
        charts = chartData,
        ecgLabelColor = ecgLabelColorOf(ecgLabelColor),
        ecgSignalColor = ecgSignalColor,
        gridColor = gridColorOf(gridColor),
        gridDivColor = gridDivColorOf(gridDivColor),
        speed = speed,
        chartSamplingFrequency = chartSamplingFrequency,
        ecgGain = StandardEcgGain(ecgGain),
        isZoomAutomatic = isZoomAutomatic,
        paginationHorizontal = true,
        seriesColor = markersColorOf(markersColor),
        isRealTime = false,
        isPrint = false,
        chartThickness = chartConfig.chartThickness.value,
        pointMarkerThickness = chartConfig.pointMarkerThickness.value,
        pointMarkerColorOpacity = chartConfig.pointMarkerColorOpacity.value,
        lineMarkerThickness = chartConfig.lineMarkerThickness.value,
        lineMarkerColorOpacity = chartConfig.lineMarkerColorOpacity.value,
        markerFillColorOpacity = chartConfig.areaMarkerColorOpacity.value,
        gridThickness = chartConfig.gridThickness.value,
    )
}

/**
 * Unwraps the chart list built by buildEcgCharts; it is empty until the view has been measured.
 */
private fun chartsOf(chart: State<List<KrafiksChart>>): List<KrafiksChart> = chart.value

/**
 * Builds one grid for all leads, using the same colour readers and the same gridThickness setting
 * that buildEcgCharts passes to the charts.
 */
private fun gridFor(
    verticalMillimeters: Int,
    chartConfig: ChartSettingsData,
    gridColor: State<Color>,
    gridDivColor: State<Color>,
    viewInfo: State<SizeAndDensity>,
): Grid = createGridForAll(
    gridColor = gridColorOf(gridColor),
    gridDivColor = gridDivColorOf(gridDivColor),
    viewInfo = viewInfoOf(viewInfo),
    verticalMillimeters = verticalMillimeters,
    gridThickness = chartConfig.gridThickness.value,
)

/**
 * Unwraps the grid built by gridFor.
 */
private fun gridOf(grid: State<Grid>): Grid = grid.value

/**
 * Bundles the current charts, the background colour converted with toFloat4, the scroll state and
 * the grid, so rebuilding it picks up a change in any of these holders.
 */
private fun waveformViewStateFor(
    waveformScrollState: WaveformScrollState,
    chart: State<List<KrafiksChart>>,
    backgroundColor: State<Color>,
    grid: State<Grid>,
): WaveformViewState = WaveformViewState(
    chart = chartsOf(chart),
    backgroundColor = backgroundColorOf(backgroundColor).toFloat4(),
    waveformScrollState = waveformScrollState,
    grid = gridOf(grid),
)

/**
 * Unwraps the WaveformViewState built by waveformViewStateFor.
 */
private fun chartStateOf(chartState: State<WaveformViewState>): WaveformViewState = chartState.value

/** Pixels per sample; 1 until the view has a height. */
private fun pixelsPerSampleFor(
    verticalMillimeters: Int,
    speed: EcgSpeed,
    chartSamplingFrequency: Float,
    viewInfo: State<SizeAndDensity>,
): Float = if (viewInfoOf(viewInfo).heightPx <= 0) 1f
else calculatePixelsPerSample(
    heightPx              = viewInfoOf(viewInfo).heightPx,
    verticalMillimeters   = verticalMillimeters,
    speed                 = speed.speedValue,
    chartSamplingFrequency = chartSamplingFrequency,
)

/**
 * Holds the result of pixelsPerSampleFor; clickIndexFor divides by it, and before layout it is 1,
 * so a pixel maps straight to a sample.
 */
internal fun pixelsPerSampleOf(pixelsPerSample: State<Float>): Float = pixelsPerSample.value

/**
 * View height in pixels divided by the vertical millimetres; 1 until the view has a height.
 */
private fun pixelsPerMilliVoltFor(
    verticalMillimeters: Int,
    viewInfo: State<SizeAndDensity>,
): Float = if (viewInfoOf(viewInfo).heightPx <= 0) 1f
else viewInfoOf(viewInfo).heightPx.toFloat() / verticalMillimeters

/**
 * Holds height over vertical millimetres, for example 600 px over 30 gives 20; it is 1 before the
 * view has a height.
 */
internal fun pixelsPerMilliVoltOf(pixelsPerMilliVolt: State<Float>): Float =
    pixelsPerMilliVolt.value

/**
 * First visible sample index, read at call time.
 */
internal fun visibleStartIndexOf(visibleStartIndex: State<Int>): Int = visibleStartIndex.value

/**
 * Last visible sample index, read at call time.
 */
private fun visibleEndIndexOf(visibleEndIndex: State<Int>): Int = visibleEndIndex.value

/**
 * Screen x of the end of the drawn signal; clickIndexFor rejects clicks to the right of it.
 */
internal fun visibleEndPxOf(visibleEndPx: State<Float>): Float = visibleEndPx.value

/**
 * Click state paired with setClickState below; each only reads or writes the holder it is given.
 */
private fun clickStateOf(clickState: MutableState<ClickState>): ClickState = clickState.value

private fun setClickState(clickState: MutableState<ClickState>, state: ClickState) {
    clickState.value = state
}

/**
 * Last clicked position in screen pixels, before any scroll offset is added.
 */
private fun clickedOffsetOf(clickedOffset: MutableState<Offset>): Offset = clickedOffset.value

private fun setClickedOffset(clickedOffset: MutableState<Offset>, offset: Offset) {
    clickedOffset.value = offset
}

/**
 * Currently selected ParallelTool.
 */
private fun selectedToolOf(selectedTool: MutableState<ParallelTool>): ParallelTool = selectedTool.value

internal fun setSelectedTool(selectedTool: MutableState<ParallelTool>, tool: ParallelTool) {
    selectedTool.value = tool
}

/**
 * Drag state of the morphology selection, kept apart from both ruler drag states.
 */
private fun morphologySelectionDragStateOf(
    morphologySelectionDragState: MutableState<DragState>,
): DragState = morphologySelectionDragState.value

private fun setMorphologySelectionDragState(
    morphologySelectionDragState: MutableState<DragState>,
    state: DragState,
) {
    morphologySelectionDragState.value = state
}

/**
 * The start is a non-null float, while the end below is nullable, so readers must handle an absent
 * end.
 */
internal fun morphologySelectionStartOf(morphologySelectionStart: MutableFloatState): Float =
    morphologySelectionStart.floatValue

private fun setMorphologySelectionStart(
    morphologySelectionStart: MutableFloatState,
    value: Float,
) {
    morphologySelectionStart.floatValue = value
}

/**
 * Null is a valid value here and passes through unchanged.
 */
internal fun morphologySelectionEndOf(morphologySelectionEnd: MutableState<Float?>): Float? =
    morphologySelectionEnd.value

private fun setMorphologySelectionEnd(
    morphologySelectionEnd: MutableState<Float?>,
    value: Float?,
) {
    morphologySelectionEnd.value = value
}

/**
 * Direction of the morphology selection drag, stored as a DragDirection.
 */
private fun morphologySelectionDirectionOf(
    morphologySelectionDirection: MutableState<DragDirection>,
): DragDirection = morphologySelectionDirection.value

private fun setMorphologySelectionDirection(
    morphologySelectionDirection: MutableState<DragDirection>,
    value: DragDirection,
) {
    morphologySelectionDirection.value = value
}

/**
 * The general ruler keeps its drag state and both end points in three holders of its own.
 */
private fun rulerDragStateOf(rulerDragState: MutableState<DragState>): DragState = rulerDragState.value

private fun setRulerDragState(rulerDragState: MutableState<DragState>, state: DragState) {
    rulerDragState.value = state
}

/**
 * Ruler start as a screen Offset.
 */
internal fun rulerStartOf(rulerStart: MutableState<Offset>): Offset = rulerStart.value

private fun setRulerStart(rulerStart: MutableState<Offset>, offset: Offset) {
    rulerStart.value = offset
}

/**
 * Ruler end as a screen Offset.
 */
internal fun rulerEndOf(rulerEnd: MutableState<Offset>): Offset = rulerEnd.value

private fun setRulerEnd(rulerEnd: MutableState<Offset>, offset: Offset) {
    rulerEnd.value = offset
}

// ── Arrhythmia ruler — dedicated state ────────────────────────────────────────
private fun arrhythmiaRulerDragStateOf(arrhythmiaRulerDragState: MutableState<DragState>): DragState =
    arrhythmiaRulerDragState.value

/**
 * The arrhythmia ruler uses its own holders that mirror the general ruler ones; these functions
 * touch only the holders passed to them.
 */
private fun setArrhythmiaRulerDragState(
    arrhythmiaRulerDragState: MutableState<DragState>,
    state: DragState,
) {
    arrhythmiaRulerDragState.value = state
}

/**
 * Arrhythmia ruler start as a screen Offset.
 */
internal fun arrhythmiaRulerStartOf(arrhythmiaRulerStart: MutableState<Offset>): Offset =
    arrhythmiaRulerStart.value

private fun setArrhythmiaRulerStart(arrhythmiaRulerStart: MutableState<Offset>, offset: Offset) {
    arrhythmiaRulerStart.value = offset
}

/**
 * Arrhythmia ruler end as a screen Offset.
 */
internal fun arrhythmiaRulerEndOf(arrhythmiaRulerEnd: MutableState<Offset>): Offset =
    arrhythmiaRulerEnd.value

private fun setArrhythmiaRulerEnd(arrhythmiaRulerEnd: MutableState<Offset>, offset: Offset) {
    arrhythmiaRulerEnd.value = offset
}

/**
 * Sample index under a click, from the absolute scroll position; null past the visible end.
 */
private fun clickIndexFor(
    waveformScrollState: WaveformScrollState,
    visibleEndPx: State<Float>,
    pixelsPerSample: State<Float>,
    clickedOffset: Offset,
): Int? {
    // A click to the right of the drawn signal maps to no sample.
    if (clickedOffset.x > visibleEndPxOf(visibleEndPx)) return null
    // Adds the scroll position so the index is counted from the start of the recording, not from
    // the left edge of the screen.
    val absoluteOffset = clickedOffset.x + waveformScrollState.scrollPosition
    // Rounds to the nearest sample: a click at x 120 with scroll 480 gives 600 px, and at 2.5 px
    // per sample that is index 240.
    return (absoluteOffset / pixelsPerSampleOf(pixelsPerSample)).roundToInt()
}
