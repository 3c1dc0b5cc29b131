package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionBounds
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionOverlay
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.views.ParallelArrhythmiaRulerView
import vet.inpulse.app.shared.views.RulerView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation

@Composable
fun ParallelAnalysisView(
    modifier: Modifier = Modifier,
    title: String,
    chartData: List<OfflineEcgChartData>,
    chartSamplingFrequency: Float,
    ecgSignalColor: Color,
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    onScrollToIndexPerformed: () -> Unit,
    onAttachScreenshotToReport: (IntRange, PageOrientation) -> Unit,
    aiActions: ImmutableList<AiAction>? = null,
    onCollapseToggle: () -> Unit,
) {
    // The view opens with the plain ruler selected.
    var selectedTool by remember { mutableStateOf(ParallelTool.RULER) }

    // Unspecified offsets mean no ruler has been placed yet.
    val rulerStartState = remember { mutableStateOf(Offset.Unspecified) }
    val rulerEndState = remember { mutableStateOf(Offset.Unspecified) }
    val arrhythmiaRulerStartState = remember { mutableStateOf(Offset.Unspecified) }
    val arrhythmiaRulerEndState = remember { mutableStateOf(Offset.Unspecified) }
    // NaN means no selection start; a null end means the selection is still open.
    val morphologySelectionStartState = remember { mutableFloatStateOf(Float.NaN) }
    val morphologySelectionEndState = remember { mutableStateOf<Float?>(null) }

    var clearSelection by remember { mutableStateOf(false) }

    val paletteColors = DisplaySettingsProvider.getInstance().currentPalette.value.colors()
    // Rebuilt only when the palette changes, so handle and value colours follow the active theme.
    val selectionBounds = remember(paletteColors) {
        MorphologySelectionBounds(
            handleTapBoundsPx = 32f,
            handleWidthPx = 2f,
            handleHeightPx = 64f,
            handleColor = paletteColors.cardPrimary,
            value = paletteColors.textPrimary
        )
    }

    val isToolSelected: (ParallelTool) -> Boolean = { tool -> tool == selectedTool }

    // Only the two rulers count as multi-selection tools. Morphology and screenshot selection do
    // not.
    val isInMultiSelectionTool = remember(selectedTool) {
        selectedTool == ParallelTool.RULER ||
                selectedTool == ParallelTool.ARRHYTHMIA_RULER
    }

    val density = LocalDensity.current
    val ampStr = stringResource(Res.string.ecg_section_ruler_amp)
    val durStr = stringResource(Res.string.ecg_section_ruler_dur)
    // NaN marks a scale or extent that has not been supplied yet. Zero would be mistaken for a
    // real value.
    val pixelsPerMilliVoltState = remember { mutableFloatStateOf(Float.NaN) }
    val pixelsPerSampleState = remember { mutableFloatStateOf(Float.NaN) }
    val visibleStartIndexState = remember { mutableStateOf(0) }
    val visibleEndPxState = remember { mutableFloatStateOf(Float.NaN) }
    // Measurements use 10 gain and 25 speed as their defaults.
    val gainState = remember { mutableStateOf(EcgGain.ECG_GAIN_10) }
    val speedState = remember { mutableStateOf(EcgSpeed.ECG_SPEED_25) }

    val viewSizeState = remember { mutableStateOf(IntSize.Zero) }
    val viewInfoState = remember {
        derivedStateOf {
            SizeAndDensity(
                widthPx = viewSizeState.value.width / 16,
                heightPx = viewSizeState.value.height,
                density = density.density
            )
        }
    }

    Surface(modifier = modifier
            .fillMaxSize()
            .onSizeChanged {
            // Zero-sized and unchanged measurements are skipped, so the derived size state only
            // updates on a real, non-empty layout change.
            if (it.width > 0 && it.height > 0 && it != viewSizeState.value) {
                viewSizeState.value = it
            }
        }) {
        ParallelAnalysisScaffold(
            title = title,
            chartData = chartData,
            indexToScroll = indexToScroll,
            selectedTool = selectedTool,
            isInMultiSelectionTool = isInMultiSelectionTool,
            extraAction1 = {
                IconButton(
                    onClick = { selectedTool = ParallelTool.SCREENSHOT_SELECTION },
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Default)
                        .testTag(ParallelEcgTags.SNAPSHOT_VIEW_BUTTON)
                ) {
                    Image(
                        painter = painterResource(Res.drawable.ic_screenshot),
                        contentDescription = stringResource(Res.string.ecg_section_attach_screenshot_description),
                        modifier = Modifier.onFocusEvent {
                            // Focusing the screenshot icon raises clearSelection. The scaffold
                            // resets it through onSelectionCleared, so each focus can trigger a
                            // fresh clear.
                            if (it.isFocused) clearSelection = true
                        })
                }
            },
            extraAction2 = {
                IconButton(
                    onClick = { selectedTool = ParallelTool.RULER },
                    enabled = isToolSelected(ParallelTool.RULER),
                    modifier = Modifier.pointerHoverIcon(if (isToolSelected(ParallelTool.RULER)) PointerIcon.Default else PointerIcon.Crosshair)
                ) {
                    Image(painter = painterResource(Res.drawable.ic_ruler),
                        contentDescription = stringResource(Res.string.ecg_section_ruler_description))
                }
            },
            extraAction3 = {
                IconButton(
                    onClick = { selectedTool = ParallelTool.MORPHOLOGY_SELECTION },
                    enabled = isToolSelected(ParallelTool.MORPHOLOGY_SELECTION),
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Default)
                ) {
                    Image(
                        painter = painterResource(Res.drawable.ic_morphology),
                        contentDescription = stringResource(Res.string.ecg_section_morphology_selection_description)
                    )
                }
            },
            extraAction4 = {
                IconButton(
                    enabled = isToolSelected(ParallelTool.ARRHYTHMIA_RULER),
                    onClick = {
                        selectedTool = ParallelTool.ARRHYTHMIA_RULER
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Default)
                ) {
                    Image(
                        painter = painterResource(Res.drawable.ic_arrhythmia_ruler),
                        contentDescription = stringResource(Res.string.ecg_section_arrhythmia_ruler_description)
                    )
                }
            },
            aiActions = aiActions,
            onCollapseToggle = onCollapseToggle,
            clearSelection = clearSelection,
            onSelectionCleared = { clearSelection = false }
        ) { parallelItemColors, pageModifier ->
            AnimatedContent(
                modifier = pageModifier,
                targetState = selectedTool,
                transitionSpec = { fadeIn(animationSpec = tween(400)) togetherWith fadeOut() }) { tool ->
                when (tool) {
                    ParallelTool.RULER -> {
                        // The ruler is limited to the visible signal width rather than the whole
                        // surface.
                        RulerView(
                            start = rulerStartState.value,
                            end = rulerEndState.value,
                            modifier = Modifier
                                .fillMaxHeight()
                                .width(with(density) { visibleEndPxState.value.toDp() })
                                .pointerHoverIcon(PointerIcon.Crosshair),
                            xAxis = { xPosition -> "${xAxis(xPosition, pixelsPerSampleState.value, chartSamplingFrequency).toString()} ms" },
                            yAxis = { yPosition -> "${yAxis(yPosition, pixelsPerMilliVoltState.value, gainState.value.gainValue)} mV" },
                            measurementText = { offset ->
                                val gainMv = yAxis(offset.height, pixelsPerMilliVoltState.value, gainState.value.gainValue)
                                val durationMs = xAxis(offset.width, pixelsPerSampleState.value, chartSamplingFrequency)
                                "$ampStr: $gainMv mV\n$durStr: $durationMs ms"
                            })
                    }

                    ParallelTool.MORPHOLOGY_SELECTION -> {
                        // Keyed on the state holders rather than their values. The lambda reads
                        // pixelsPerSample, scroll position and height when it is called, so it
                        // stays current without being recreated.
                        val estimateRectByEcgIndex: (Int) -> Rect = remember(
                            pixelsPerSampleState,
                            waveformScrollState,
                            viewInfoState
                        ) {
                            { ecgIndex: Int ->
                                val rectWidthPx = 180f
                                val scrollVal = waveformScrollState.scrollPosition
                                // The rectangle is centred on the sample's on-screen x position.
                                // For example, index 500 at 2 px per sample with scroll 300 gives
                                // a start of 1000 - 300 - 90 = 610 and an end of 790.
                                val rectStartOffsetPx =
                                    (ecgIndex * pixelsPerSampleState.value) - scrollVal - rectWidthPx / 2
                                val rectEndOffsetPx = rectStartOffsetPx + rectWidthPx
                                val top = 0f
                                // The rectangle spans the full measured view height, from the top
                                // edge downwards.
                                val bottom = viewInfoState.value.heightPx
                                Rect(
                                    rectStartOffsetPx, top,
                                    rectEndOffsetPx, bottom
                                )
                            }
                        }

                        // Highlights the rectangle for indexToScroll and reports it as consumed
                        // through onScrollToIndexPerformed, so the same index is not handled
                        // twice.
                        ValueTriggeredRectEffect(modifier = Modifier.fillMaxHeight()
                                    .width(with(density) { visibleEndPxState.value.toDp() }),
                            targetValue = indexToScroll,
                            rectProvider = estimateRectByEcgIndex,
                            onValueConsumed = onScrollToIndexPerformed,
                            fillColor = ecgSignalColor)

                        MorphologySelectionOverlay(
                            selectionStart = morphologySelectionStartState.value,
                            selectionEnd = morphologySelectionEndState.value,
                            pixelsPerSample = pixelsPerSampleState.value,
                            samplingFrequency = chartSamplingFrequency,
                            sectionWidth = with(density) { visibleEndPxState.value.toDp() },
                            bounds = selectionBounds)
                    }

                    ParallelTool.ARRHYTHMIA_RULER -> {
                        // The arrhythmia ruler is pinned to the top edge; only the horizontal position is kept.
                        var startOffset = arrhythmiaRulerStartState.value.copy(y = 0f)
                        // The end point is also pinned to y = 0, so the ruler measures horizontal
                        // extent only.
                        var endOffset = arrhythmiaRulerEndState.value.copy(y = 0f)
                        ParallelArrhythmiaRulerView(
                            start = startOffset,
                            end = endOffset,
                            viewHeightPx = viewSizeState.value.height,
                            pixelsPerSample = pixelsPerSampleState.value,
                            samplingFrequency = chartSamplingFrequency,
                            modifier = Modifier.fillMaxHeight()
                                .width(with(density) { visibleEndPxState.value.toDp() })
                                .pointerHoverIcon(PointerIcon.Crosshair))
                    }

                    ParallelTool.SCREENSHOT_SELECTION -> {
                        // The preview uses the paper speed together with the sampling rate and
                        // pixel scale to size the screenshot region.
                        ParallelScreenshotSizePreviewView(
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerHoverIcon(PointerIcon.Hand),
                            speedMmPerSec = speedState.value.speedValue,
                            samplingFrequency = chartSamplingFrequency,
                            pixelsPerSample = pixelsPerSampleState.value,
                            samplesCount = chartData.firstOrNull()?.data?.data?.maxSize ?: 0,
                            onAttachScreenshotToReport = remember(onAttachScreenshotToReport) {
                                { screenshotIndexRange: IntRange, pageOrientation: PageOrientation ->
                                    // Convert relative screenshot indexes to absolute data indexes.
                                    val absoluteIndexes = IntRange(
                                        start = screenshotIndexRange.first + visibleStartIndexState.value,
                                        endInclusive = screenshotIndexRange.last + visibleStartIndexState.value)
                                    onAttachScreenshotToReport(
                                        absoluteIndexes, pageOrientation
                                    )
                                    // Once a screenshot is attached, the view leaves screenshot
                                    // mode and opens the morphology selection tool.
                                    selectedTool = ParallelTool.MORPHOLOGY_SELECTION
                                }
                            })
                    }
                }
            }
        }
    }
}
