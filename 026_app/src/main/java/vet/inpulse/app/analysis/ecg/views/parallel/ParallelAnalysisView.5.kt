package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionBounds
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

// Heart-rate label in the bottom-start corner, plus the content of the selected tool animated on tool changes.
@Composable
private fun BoxScope.heartRateAndToolOverlay(
    currentChartHeartRate: Int?,
    selectedTool: MutableState<ParallelTool>,
    density: Density,
    chartSamplingFrequency: Float,
    speed: EcgSpeed,
    chartData: List<KrafiksChart>,
    onAttachScreenshotToReport: ((ByteArray, String) -> Unit)?,
    indexToScroll: Int?,
    pixelsPerSample: State<Float>,
    waveformScrollState: WaveformScrollState,
    viewInfo: State<SizeAndDensity?>,
    onScrollToIndexPerformed: () -> Unit,
    ecgSignalColor: Color,
    selectionBounds: MorphologySelectionBounds?,
    visibleEndPx: State<Float>,
    arrhythmiaRulerStart: MutableState<Offset>,
    arrhythmiaRulerEnd: MutableState<Offset>,
    viewSize: MutableState<IntSize>,
    visibleStartIndex: State<Int>,
    rulerStart: MutableState<Offset>,
    rulerEnd: MutableState<Offset>,
    gain: EcgGain,
    pixelsPerMilliVolt: State<Float>,
    ampStr: String,
    durStr: String,
    morphologySelectionStart: MutableFloatState,
    morphologySelectionEnd: MutableState<Float?>,
) {
    // Drawn before the animated content, so the tool content paints over the label where they
    // overlap.
    CurrentHeartRateTextView(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        currentChartHeartRate = currentChartHeartRate,
    )

    // Keyed on the tool value, so changing tools animates between the old and new content. The
    // lambda's tool may lag selectedTool.value while the exit animation runs, so the content must
    // render from the tool it receives.
    AnimatedContent(
        targetState = selectedTool.value,
    ) { tool ->
        parallelAnalysisViewContent(
            density = density,
            chartSamplingFrequency = chartSamplingFrequency,
            speed = speed,
            chartData = chartData,
            onAttachScreenshotToReport = onAttachScreenshotToReport,
            indexToScroll = indexToScroll,
            pixelsPerSample = pixelsPerSample,
            waveformScrollState = waveformScrollState,
            viewInfo = viewInfo,
            onScrollToIndexPerformed = onScrollToIndexPerformed,
            ecgSignalColor = ecgSignalColor,
            selectionBounds = selectionBounds,
            visibleEndPx = visibleEndPx,
            arrhythmiaRulerStart = arrhythmiaRulerStart,
            arrhythmiaRulerEnd = arrhythmiaRulerEnd,
            viewSize = viewSize,
            visibleStartIndex = visibleStartIndex,
            selectedTool = selectedTool,
            rulerStart = rulerStart,
            rulerEnd = rulerEnd,
            gain = gain,
            pixelsPerMilliVolt = pixelsPerMilliVolt,
            ampStr = ampStr,
            durStr = durStr,
            morphologySelectionStart = morphologySelectionStart,
            morphologySelectionEnd = morphologySelectionEnd,
            animatedContentScope = this,
            tool = tool,
        )
    }
}

// Requesting the tool that is already active falls back to morphology selection.
private fun onToolRequest(
    selectedTool: MutableState<ParallelTool>,
    arrhythmiaRulerDragState: MutableState<DragState>,
    toolRequest: ParallelTool,
) {
    // A second request for the active tool acts as a toggle: it switches back to
    // MORPHOLOGY_SELECTION instead of reselecting the same tool, so MORPHOLOGY_SELECTION is the
    // resting tool.
    val newTool = when (toolRequest) {
        // When the request is MORPHOLOGY_SELECTION while it is already active, this branch returns
        // MORPHOLOGY_SELECTION again, so the state stays unchanged.
        selectedTool.value -> ParallelTool.MORPHOLOGY_SELECTION
        else -> toolRequest
    }
    // The tool is written before the drag is cancelled. Both are snapshot state writes, so readers
    // see the new tool together with DragCancel on the next recomposition.
    selectedTool.writeSelectedTool(newTool)
    // Every tool change cancels any arrhythmia ruler drag, including a change that lands on the
    // same tool, so a drag begun under one tool never carries over into another.
    arrhythmiaRulerDragState.writeArrhythmiaRulerDragState(DragState.DragCancel)
}

/**
 * Each reader and writer below only reads or sets the state's value. A read done inside
 * composition subscribes the caller to that state, so it recomposes when the value changes.
 */
private fun State<Color>.readBackgroundColor(): Color = value
private fun State<Color>.readEcgLabelColor(): Color = value

private fun State<Float>.readGridMinorValue(): Float = value
private fun State<Float>.readGridMajorValue(): Float = value
private fun State<Color>.readGridColor(): Color = value
private fun State<Color>.readGridDivColor(): Color = value
private fun State<Color>.readMarkersColor(): Color = value

private fun MutableState<IntSize>.readViewSize(): IntSize = value
/**
 * Writing an equal IntSize does not trigger recomposition, because the default mutable state
 * policy compares values for structural equality.
 */
private fun MutableState<IntSize>.writeViewSize(size: IntSize) {
    value = size
}
private fun State<SizeAndDensity?>.readViewInfo(): SizeAndDensity? = value
private fun State<Set<String>>.readPointMarkersAllowedLeadNames(): Set<String> = value

private fun State<List<KrafiksChart>>.readChart(): List<KrafiksChart> = value
private fun State<Grid>.readGrid(): Grid = value
private fun State<WaveformViewState>.readChartState(): WaveformViewState = value

private fun State<Float>.readPixelsPerSample(): Float = value
private fun State<Float>.readPixelsPerMilliVolt(): Float = value
private fun State<Int>.readVisibleStartIndex(): Int = value
private fun State<Int>.readVisibleEndIndex(): Int = value
private fun State<Float>.readVisibleEndPx(): Float = value

private fun MutableState<ClickState>.readClickState(): ClickState = value
private fun MutableState<ClickState>.writeClickState(state: ClickState) {
    value = state
}

private fun MutableState<Offset>.readClickedOffset(): Offset = value
private fun MutableState<Offset>.writeClickedOffset(offset: Offset) {
    value = offset
}

private fun MutableState<ParallelTool>.readSelectedTool(): ParallelTool = value
private fun MutableState<ParallelTool>.writeSelectedTool(tool: ParallelTool) {
    value = tool
}

private fun MutableState<DragState>.readMorphologySelectionDragState(): DragState = value
private fun MutableState<DragState>.writeMorphologySelectionDragState(state: DragState) {
    value = state
}

/**
 * Uses floatValue on MutableFloatState, which avoids boxing the Float on every drag update.
 */
private fun MutableFloatState.readMorphologySelectionStart(): Float = floatValue
private fun MutableFloatState.writeMorphologySelectionStart(value: Float) {
    floatValue = value
}

/**
 * Null means no selection end has been set yet. The start has no such state and is always a Float.
 */
private fun MutableState<Float?>.readMorphologySelectionEnd(): Float? = value
private fun MutableState<Float?>.writeMorphologySelectionEnd(value: Float?) {
    this.value = value
}

private fun MutableState<DragDirection>.readMorphologySelectionDirection(): DragDirection = value
private fun MutableState<DragDirection>.writeMorphologySelectionDirection(direction: DragDirection) {
    value = direction
}

private fun MutableState<DragState>.readRulerDragState(): DragState = value
private fun MutableState<DragState>.writeRulerDragState(state: DragState) {
    value = state
}

private fun MutableState<Offset>.readRulerStart(): Offset = value
private fun MutableState<Offset>.writeRulerStart(offset: Offset) {
    value = offset
}

private fun MutableState<Offset>.readRulerEnd(): Offset = value
private fun MutableState<Offset>.writeRulerEnd(offset: Offset) {
    value = offset
}
