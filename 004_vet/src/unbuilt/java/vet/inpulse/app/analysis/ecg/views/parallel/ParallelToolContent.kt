/*
 * Draws the interactive overlay for the chosen tool on the parallel ECG view. The class is built
 * once from shared Compose state, such as scroll position, ruler endpoints, selection bounds and
 * view size, and is then called like a composable with a tool. A `when` picks one of four
 * branches, and each branch sizes a modifier and hands the current state to a separate view. The
 * screenshot branch turns relative sample indexes into absolute ones, reports them, then switches
 * the tool to morphology selection. The morphology branch highlights a target index whenever
 * `indexToScroll` changes, and paints the band between the selection start and end.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.ranges.IntRange
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.views.ParallelArrhythmiaRulerView
import vet.inpulse.app.shared.views.RulerView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

// Overlay drawn on top of the parallel ECG view for the currently selected tool.
internal class ParallelToolContent(
    private val density: Density,
    private val chartSamplingFrequency: Float,
    private val speed: EcgSpeed,
    private val chartData: List<OfflineEcgChartData>,
    private val onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
    private val indexToScroll: Int?,
    private val pixelsPerSample: State<Float>,
    private val waveformScrollState: WaveformScrollState,
    private val viewInfo: State<SizeAndDensity>,
    private val onScrollToIndexPerformed: () -> Unit,
    private val ecgSignalColor: Color,
    private val visibleEndPx: State<Float>,
    private val arrhythmiaRulerStart: MutableState<Offset>,
    private val arrhythmiaRulerEnd: MutableState<Offset>,
    private val viewSize: MutableState<IntSize>,
    private val visibleStartIndex: State<Int>,
    private val selectedTool: MutableState<ParallelTool>,
    private val rulerStart: MutableState<Offset>,
    private val rulerEnd: MutableState<Offset>,
    private val gain: EcgGain,
    private val pixelsPerMilliVolt: State<Float>,
    private val ampStr: String,
    private val durStr: String,
    private val morphologySelectionEnd: MutableState<Float?>,
    private val morphologySelectionStart: MutableFloatState,
) {
    /**
     * Marked `operator` so an instance is called as `content(scope, tool)`; it reads the `State`
     * fields' values during composition, so a change to any of them recomposes the active branch.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        tool: ParallelTool,
    ) {
        when (tool) {
            // The overlay width is `visibleEndPx` converted to dp, so the ruler covers only the
            // part of the canvas that holds drawn signal, not the full width.
            ParallelTool.ARRHYTHMIA_RULER -> {
                val modifier = Modifier
                        .fillMaxHeight()
                        .width(with(density) { visibleEndPx.value.toDp() })
                        .pointerHoverIcon(PointerIcon.Crosshair)
                // Both endpoints are pinned to y = 0, so only their horizontal positions reach the
                // view; the vertical extent comes from `canvasHeight` instead.
                val start = arrhythmiaRulerStart.value.copy(y = 0f)
                val end = arrhythmiaRulerEnd.value.copy(y = 0f)
                ParallelArrhythmiaRulerView(
                    start = start,
                    end = end,
                    canvasHeight = viewSize.value.height,
                    pixelsPerSample = pixelsPerSample.value,
                    samplingFrequency = chartSamplingFrequency,
                    modifier = modifier,
                )
            }

            ParallelTool.SCREENSHOT_SELECTION -> {
                val modifier = Modifier
                    .fillMaxSize()
                    .pointerHoverIcon(PointerIcon.Hand)
                val pixelsPerMillivolt = speed.speedValue
                val sampleRate = chartSamplingFrequency
                val pps = pixelsPerSample.value
                // The total comes from the first chart's buffer capacity; it falls back to 0 when
                // `chartData` is empty or any link in the chain is null.
                val sampleCount = chartData.firstOrNull()?.data?.data?.maxSize ?: 0
                // Keyed only on the callback, yet the lambda reads `visibleStartIndex.value` when
                // it runs, so the offset is the one current at completion. For example, relative
                // 10..250 with visible start 1000 becomes 1010..1250.
                val onComplete: (IntRange, PageOrientation) -> Unit = remember(onAttachScreenshotToReport) {
                    { relativeIndexes, orientation ->
                        // Selection indexes are relative to the first visible sample
                        val absoluteIndexes = IntRange(
                            start = relativeIndexes.start + visibleStartIndex.value,
                            endInclusive = relativeIndexes.endInclusive + visibleStartIndex.value
                        )
                        onAttachScreenshotToReport(absoluteIndexes, orientation)
                        // Writing `selectedTool` after reporting recomposes the caller, so this
                        // overlay moves to the morphology branch once a screenshot range is
                        // attached.
                        selectedTool.value = ParallelTool.MORPHOLOGY_SELECTION
                    }
                }
                ParallelScreenshotSizePreviewView(
                    modifier = modifier,
                    pixelsPerMillivolt = pixelsPerMillivolt,
                    samplingFrequency = sampleRate,
                    pixelsPerSample = pps,
                    total = sampleCount,
                    onComplete = onComplete,
                )
            }

            // The label providers receive the `State` objects rather than their values, so they
            // can read the current pixels-per-sample and pixels-per-millivolt scales whenever they
            // build labels.
            ParallelTool.RULER -> {
                val modifier = Modifier
                        .fillMaxHeight()
                        .width(with(density) { visibleEndPx.value.toDp() })
                        .pointerHoverIcon(PointerIcon.Crosshair)
                RulerView(
                    start = rulerStart.value,
                    end = rulerEnd.value,
                    modifier = modifier,
                    timeLabelsProvider = ParallelRulerTimeLabels(
                        samplingFrequency = chartSamplingFrequency,
                        pixelsPerSample = pixelsPerSample,
                    ),
                    amplitudeLabelsProvider = ParallelRulerAmplitudeLabels(
                        gain = gain,
                        pixelsPerMilliVolt = pixelsPerMilliVolt,
                    ),
                    unitLabelsProvider = ParallelRulerUnitLabels(
                        samplingFrequency = chartSamplingFrequency,
                        gain = gain,
                        amplitudeUnit = ampStr,
                        durationUnit = durStr,
                        pixelsPerSample = pixelsPerSample,
                        pixelsPerMilliVolt = pixelsPerMilliVolt,
                    )
                )
            }

            ParallelTool.MORPHOLOGY_SELECTION -> {
                val modifier = Modifier
                        .fillMaxHeight()
                        .width(with(density) { visibleEndPx.value.toDp() })
                // The keys are the `State` and scroll objects, which keep the same references, so
                // the lambda is rarely rebuilt; it reads `.value` and `scrollPosition` on each
                // call. For example, index 500 at 2 px per sample with scroll 600 gives left =
                // 1000 − 600 − 90 = 310 and right = 490, centred on x = 400.
                val rectProvider: (Int) -> Rect? = remember(pixelsPerSample, waveformScrollState, viewInfo) {
                    { index ->
                        // Fixed-width highlight centered on the sample at the given index
                        val selectionWidthPixels = 180f
                        val selectionXPosition =
                            (index * pixelsPerSample.value) - waveformScrollState.scrollPosition - (selectionWidthPixels / 2f)
                        Rect(
                            left = selectionXPosition,
                            top = 0f,
                            right = selectionXPosition + selectionWidthPixels,
                            bottom = viewInfo.value.heightPx,
                        )
                    }
                }
                // The effect receives `indexToScroll` as its trigger, together with the rectangle
                // provider and `onScrollToIndexPerformed` as the callback for a drawn rectangle,
                // so the highlight is driven by changes in that index.
                ValueTriggeredRectEffect(
                    modifier = modifier,
                    trigger = indexToScroll,
                    rectProvider = rectProvider,
                    onRectDrawn = onScrollToIndexPerformed,
                    color = ecgSignalColor,
                )
                val canvasModifier = Modifier
                    .fillMaxHeight()
                    .width(with(density) { visibleEndPx.value.toDp() })
                // Remembered with no keys, so the same lambda is kept for every composition; it
                // reads the selection states inside the draw phase, so changes to them trigger a
                // redraw without rebuilding the lambda.
                val onDraw: DrawScope.() -> Unit = remember {
                    drawSelection@{
                        // A null end means no band to show, so nothing is painted; the later `?:
                        // 0f` fallback therefore never applies.
                        if (morphologySelectionEnd.value == null) return@drawSelection
                        val start = morphologySelectionStart.floatValue
                        val slideMarkerEnd = morphologySelectionEnd.value ?: 0f
                        // The width is measured from the start marker. For example, start 120 and
                        // end 300 give a band 180 px wide from x = 120.
                        val width = slideMarkerEnd - start

                        // With no bounds given, the clip is the whole canvas, which is sized to
                        // the visible width, so a band that extends past either edge is cut off
                        // there.
                        clipRect {
                            drawRect(
                                color = Color.Blue.copy(
                                    alpha = 0.3f
                                ), topLeft = Offset(start, 0f), size = Size(width, size.height)
                            )
                        }
                    }
                }
                // The canvas has the same height and visible width as the highlight effect above
                // it, so the band and the highlight share one coordinate space.
                Canvas(modifier = canvasModifier, onDraw = onDraw)
            }
        }
    }
}
