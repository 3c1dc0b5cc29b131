/*
 * Gathers small private helpers for an ECG parallel-analysis screen: tap and tool handlers that
 * update Compose state holders passed in by the caller, thin accessor extensions over State
 * values, a draw routine for a screenshot preview overlay, and composable wrappers that forward
 * their arguments to ParallelAnalysisView, ParallelScreenshotSizePreviewView and
 * ParallelInferiorMenu. None of these helpers hold state of their own; the caller owns every
 * MutableState they read or write. The preview overlay and attachPreviewToReport share
 * offsetXState, so the horizontal offset that places the outlined rectangle also chooses the first
 * sample of the attached range.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.roundToInt
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.views.drawUnfocusedArea
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

/**
 * Hands the newly measured size to the view-size state through setViewSize.
 */
private fun onViewSizeChanged(viewSizeState: MutableState<IntSize>, size: IntSize) {
    viewSizeState.setViewSize(size)
}

private fun onCanvasTapped(
    selectedToolState: MutableState<ParallelTool>,
    clickedOffsetState: MutableState<Offset>,
    clickStateState: MutableState<ClickState>,
    arrhythmiaRulerDragStateState: MutableState<DragState>,
    offset: Offset,
) {
    // What a tap does depends on the selected tool. With the ruler or screenshot selection it is
    // ignored. With morphology selection the tap position is stored and a primary click is
    // signalled. With the arrhythmia ruler it cancels the ruler drag.
    when (selectedToolState.getSelectedTool()) {
        ParallelTool.RULER,
        ParallelTool.SCREENSHOT_SELECTION,
        -> return

        ParallelTool.MORPHOLOGY_SELECTION -> {
            clickedOffsetState.setClickedOffset(offset)
            clickStateState.setClickState(ClickState.PrimaryClicked)
        }

        ParallelTool.ARRHYTHMIA_RULER -> arrhythmiaRulerDragStateState.setArrhythmiaRulerDragState(
            DragState.DragCancel
        )
    }
}

private fun onToolRequested(
    selectedToolState: MutableState<ParallelTool>,
    arrhythmiaRulerDragStateState: MutableState<DragState>,
    toolRequest: ParallelTool
) {
    // Requesting the tool that is already active switches back to MORPHOLOGY_SELECTION. For
    // example, requesting RULER while RULER is selected gives MORPHOLOGY_SELECTION, and requesting
    // RULER while ARRHYTHMIA_RULER is selected gives RULER. Requesting MORPHOLOGY_SELECTION while
    // it is active leaves it selected.
    selectedToolState.setSelectedTool(
        if (toolRequest == selectedToolState.getSelectedTool()) {
            ParallelTool.MORPHOLOGY_SELECTION
        } else {
            toolRequest
        }
    )
    // Every request, including a re-selection, cancels the arrhythmia-ruler drag, so no drag state
    // carries over into the newly chosen tool.
    arrhythmiaRulerDragStateState.setArrhythmiaRulerDragState(DragState.DragCancel)
}

@Composable
private fun ParallelAnalysisViewRestart(
    modifier: Modifier,
    speed: EcgSpeed,
    gain: EcgGain,
    chartVerticalSquares: Int,
    chartSamplingFrequency: Float,
    selectedLeads: Set<Int>,
    isZoomAutomatic: Boolean,
    currentChartHeartRate: Int?,
    chartConfig: ChartSettingsData,
    ecgDataType: EcgDataType,
    chartData: List<Float>,
    indexToScroll: Int?,
    waveformScrollState: WaveformScrollState,
    onEcgGainChanged: (EcgGain) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onSelectedLeadsChanged: (Set<Int>) -> Unit,
    onVisibleIndexesChanged: (Int, Int) -> Unit,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
    onSelectSectionForAnalysis: (Int, Int) -> Unit,
    onSampleIndexClicked: (Int) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, Int) -> Unit,
    onScrollToIndexPerformed: () -> Unit
) {
    // Arguments are passed by position, not by name, so their order must match
    // ParallelAnalysisView's parameter list exactly.
    ParallelAnalysisView(
        modifier,
        speed,
        gain,
        chartVerticalSquares,
        chartSamplingFrequency,
        selectedLeads,
        isZoomAutomatic,
        currentChartHeartRate,
        chartConfig,
        ecgDataType,
        chartData,
        indexToScroll,
        waveformScrollState,
        onEcgGainChanged,
        onEcgSpeedChanged,
        onSelectedLeadsChanged,
        onVisibleIndexesChanged,
        onAttachScreenshotToReport,
        onSelectSectionForAnalysis,
        onSampleIndexClicked,
        onScrollToIndexOnModuleRequest,
        onScrollToIndexPerformed
    )
}

@Composable
private fun ParallelScreenshotSizePreviewViewRestart(
    modifier: Modifier,
    speed: Float,
    samplingFrequency: Float,
    pixelsPerSample: Float,
    chartDataSize: Int,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit
) {
    // Arguments are passed by position, so their order must match
    // ParallelScreenshotSizePreviewView's parameters.
    ParallelScreenshotSizePreviewView(
        modifier,
        speed,
        samplingFrequency,
        pixelsPerSample,
        chartDataSize,
        onAttachScreenshotToReport
    )
}

/**
 * These accessors only read or write the holder's value and add no logic of their own.
 */
private fun State<Float>.getOffsetX() = value
private fun MutableState<Float>.setOffsetX(float: Float) { value = float }
private fun State<Size>.getCanvasSize() = value
private fun MutableState<Size>.setCanvasSize(size: Size) { value = size }
private fun State<PageOrientation>.getScreenshotOrientation() = value
private fun MutableState<PageOrientation>.setScreenshotOrientation(pageOrientation: PageOrientation) { value = pageOrientation }
private fun State<Int>.getTotalSamples() = value
/**
 * The receiver acts as pixels per sample, so 500 samples at 2.5 px each give 1250 px.
 */
private fun Float.computeTotalPixels(totalSamplesState: State<Int>) =
    totalSamplesState.getTotalSamples() * this

private fun State<Float>.getTotalPixels() = value
private fun State<Size>.getLeftSize() = value
private fun State<Size>.getPreviewSize() = value
private fun State<Size>.getRightSize() = value
private fun MutableState<IntSize>.getButtonSize(): IntSize = value
private fun MutableState<IntSize>.setButtonSize(intSize: IntSize) { value = intSize }
private fun State<IntOffset>.getButtonOffset(): IntOffset = value
/**
 * Paints three side-by-side regions: a dimmed area from the left edge, an outlined preview
 * rectangle at offsetX, and a dimmed area that starts where the rectangle ends. All sizes come
 * from the given states and are not computed here, so they must agree with offsetX for the regions
 * to meet.
 */
private fun DrawScope.drawPreviewOverlay(
    unfocusedColor: Color,
    focusedColor: Color,

    canvasSizeState: MutableState<Size>,
    leftSizeState: State<Size>,
    offsetXState: MutableState<Float>,
    previewSizeState: State<Size>,
    rightSizeState: State<Size>,
) {
    // Stores the size of the current draw area on every draw pass, so readers of canvasSizeState
    // see the size of the latest draw.
    canvasSizeState.setCanvasSize(size)

    drawUnfocusedArea(
        color = unfocusedColor,
        topLeft = Offset.Zero,
        size = leftSizeState.getLeftSize()
    )

    val offsetX = offsetXState.getOffsetX()
    val previewSize = previewSizeState.getPreviewSize()
    drawRect(
        color = focusedColor,
        topLeft = Offset(offsetX, 0f),
        size = previewSize,
        style = Stroke(width = 2.dp.toPx())
    )

    // The right region starts at offsetX plus the preview width. An offset of 100 px with a 300 px
    // preview places it at x = 400.
    drawUnfocusedArea(
        color = unfocusedColor,
        topLeft = Offset(offsetX + previewSize.width, 0f),
        size = rightSizeState.getRightSize()
    )
}

/**
 * Stores the laid-out button's size in pixels, taken from its layout coordinates.
 */
private fun onButtonSizeChanged(buttonSizeState: MutableState<IntSize>, it: LayoutCoordinates) {
    buttonSizeState.setButtonSize(it.size)
}

private fun Density.buttonOffsetFor(buttonOffsetState: State<IntOffset>): IntOffset {
    return buttonOffsetState.getButtonOffset()
}

// Converts the preview's horizontal offset into the sample range it covers.
private fun attachPreviewToReport(
    pixelsPerSample: Float,
    chartDataSize: Int,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
    offsetXState: MutableState<Float>,
    totalSamplesState: State<Int>,
    screenshotOrientationState: MutableState<PageOrientation>
) {
    // The division rounds up, so a sample cut by the preview's left edge is left out. An offset of
    // 101 px at 2 px per sample gives ceil(50.5) = 51; roundToInt then only converts that whole
    // value to Int. pixelsPerSample needs to be positive for the division to give a usable index.
    val initialIndex =
        ceil(offsetXState.getOffsetX() / pixelsPerSample).roundToInt()

    // The end is capped at chartDataSize - 1, and the range below uses until, which excludes
    // finalIndex. With initialIndex 51, 400 total samples and 300 data points, finalIndex is 299
    // and the range is 51 until 299. If initialIndex is larger than the cap, the range is empty.
    val finalIndex = (initialIndex + totalSamplesState.getTotalSamples())
        .coerceAtMost(chartDataSize - 1)

    // The orientation is read at call time, so the range is sent with whichever orientation is
    // selected at that moment.
    onAttachScreenshotToReport(
        (initialIndex until finalIndex),
        screenshotOrientationState.getScreenshotOrientation()
    )
}

@Composable
private fun ParallelInferiorMenuRestart(
    modifier: Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    isAutomaticMode: Boolean,
    selectedLeads: Set<Int>,
    ecgDataType: EcgDataType,
    selectedTool: ParallelTool,
    onSelectedLeadsChanged: (Set<Int>) -> Unit,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onToolSelected: (ParallelTool) -> Unit
) {
    // Arguments are passed by position and must keep ParallelInferiorMenu's parameter order.
    ParallelInferiorMenu(
        modifier,
        ecgGain,
        ecgSpeed,
        isAutomaticMode,
        selectedLeads,
        ecgDataType,
        selectedTool,
        onSelectedLeadsChanged,
        onEcgGainSelected,
        onEcgSpeedSelected,
        onToolSelected
    )
}

/**
 * Reading or writing compactMode goes straight to the Boolean state's value, so state.compactMode
 * = true updates the state directly.
 */
private var MutableState<Boolean>.compactMode: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Read-only view of the held Modifier; the out projection accepts a state holding any Modifier
 * subtype.
 */
private val State<out Modifier>.itemsModifier: Modifier
    get() = value
