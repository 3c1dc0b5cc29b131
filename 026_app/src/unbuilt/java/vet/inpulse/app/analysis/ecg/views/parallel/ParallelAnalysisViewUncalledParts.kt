/*
 * Compose UI for the parallel ECG analysis view. ParallelAnalysisView owns the state of four tools
 * (ruler, arrhythmia ruler, morphology selection and screenshot), hands it to a scaffold whose
 * action slots pick the tool, and fades between the selected tool's overlays. All tool overlays
 * share the same pixel, scroll and size states, and each is sized to the visible chart width. The
 * other composables build the heart-rate and tool overlay and the bottom menu card, which switches
 * to a compact two-row layout below a width threshold. A set of small functions reads or writes
 * single State holders, so the call sites name the value they touch.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.github.ajalt.colormath.model.HSV
import zalnenex.app.generated.resources.Amplitude
import zalnenex.app.generated.resources.Duration
import zalnenex.app.generated.resources.Res
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionBounds
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.getHorizontalEndVisibleIndex
import vet.inpulse.app.shared.utils.getHorizontalStartVisibleIndex
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.onDragPrimary
import vet.inpulse.app.shared.utils.resizeScroll2
import vet.inpulse.app.shared.utils.toColor
import vet.inpulse.app.shared.utils.visibleEndPx
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inpKeyboardScroll
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.EcgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.shared.models.PageOrientation
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.attach_to_report
import zalnenex.app.generated.resources.horizontal_text
import zalnenex.app.generated.resources.vertical_text
import kotlin.ranges.IntRange
import vet.inpulse.app.shared.views.DefaultButton
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.pdfBuilder.shared.utils.getEcgReportPdfWaveformChartLaneSamplesSize
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlin.math.absoluteValue
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.krafiks.calculatePixelsPerSample
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.utils.toString
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.analysis.ecg.views.shared.MorphologySelectionOverlay
import vet.inpulse.app.shared.views.ParallelArrhythmiaRulerView
import vet.inpulse.app.shared.views.RulerView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableFloatState
import vet.inpulse.app.analysis.ecg.views.shared.CurrentHeartRateTextView
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.layout.LayoutCoordinates
import vet.inpulse.app.shared.views.LeadsSelectorItemView
import vet.inpulse.app.shared.views.VisibleLeadsSelectorView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.icons.filled.BubbleChart
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.LinearScale
import androidx.compose.material.icons.outlined.PhotoSizeSelectSmall
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import zalnenex.app.generated.resources.analysis_mode
import zalnenex.app.generated.resources.arrhythmia
import zalnenex.app.generated.resources.arrhythmia_ruler_mode
import zalnenex.app.generated.resources.morphology
import zalnenex.app.generated.resources.parallel_hide_r_peaks
import zalnenex.app.generated.resources.parallel_show_r_peaks
import zalnenex.app.generated.resources.ruler
import zalnenex.app.generated.resources.ruler_mode
import zalnenex.app.generated.resources.screenshot
import zalnenex.app.generated.resources.screenshot_mode
import vet.inpulse.app.analysis.ecg.views.AnalysisBarButton
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.Text

// Uncalled parts moved out of src/main ParallelAnalysisView.kt: a second ParallelAnalysisView overload (AiAction, DisplaySettingsProvider, ParallelAnalysisScaffold - declared nowhere) and decompiler state-accessor fragments.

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
    // Starts on the ruler tool. The scaffold's action buttons and the screenshot callback write
    // this value, and AnimatedContent below uses it as its target state, so each write swaps the
    // visible overlay.
    var selectedTool by remember { mutableStateOf(ParallelTool.RULER) }

    // Offset.Unspecified marks a ruler end that has not been placed yet; the ruler view and the
    // arrhythmia ruler view each get their own pair of ends.
    val rulerStartState = remember { mutableStateOf(Offset.Unspecified) }
    val rulerEndState = remember { mutableStateOf(Offset.Unspecified) }
    val arrhythmiaRulerStartState = remember { mutableStateOf(Offset.Unspecified) }
    val arrhythmiaRulerEndState = remember { mutableStateOf(Offset.Unspecified) }
    // NaN for the start and null for the end both mean that no morphology selection exists; the
    // overlay receives both values unchanged.
    val morphologySelectionStartState = remember { mutableFloatStateOf(Float.NaN) }
    val morphologySelectionEndState = remember { mutableStateOf<Float?>(null) }

    // This is a one-shot flag shared with the scaffold: focusing the screenshot icon sets it to
    // true, and the scaffold's onSelectionCleared callback sets it back to false.
    var clearSelection by remember { mutableStateOf(false) }

    // The bounds are rebuilt only when the palette colors change. The handle sizes are fixed pixel
    // values (a 32 px tap area and a 2 x 64 px handle), so they do not scale with density.
    val paletteColors = DisplaySettingsProvider.getInstance().currentPalette.value.colors()
    val selectionBounds = remember(paletteColors) {
        MorphologySelectionBounds(
            handleTapBoundsPx = 32f,
            handleWidthPx = 2f,
            handleHeightPx = 64f,
            handleColor = paletteColors.cardPrimary,
            value = paletteColors.textPrimary
        )
    }

    // Each tool button uses this to disable itself while its own tool is the active one.
    val isToolSelected: (ParallelTool) -> Boolean = { tool -> tool == selectedTool }

    // True only for the ruler and the arrhythmia ruler, and recomputed only when selectedTool
    // changes.
    val isInMultiSelectionTool = remember(selectedTool) {
        selectedTool == ParallelTool.RULER ||
                selectedTool == ParallelTool.ARRHYTHMIA_RULER
    }

    val density = LocalDensity.current
    val ampStr = stringResource(Res.string.ecg_section_ruler_amp)
    val durStr = stringResource(Res.string.ecg_section_ruler_dur)
    // These start as NaN, which means not yet measured; the ruler axis labels, the rectangle
    // estimate and the overlays all read them at draw or call time.
    val pixelsPerMilliVoltState = remember { mutableFloatStateOf(Float.NaN) }
    val pixelsPerSampleState = remember { mutableFloatStateOf(Float.NaN) }
    // This is the first visible data index, added to the screenshot range to turn its
    // view-relative indexes into absolute ones.
    val visibleStartIndexState = remember { mutableStateOf(0) }
    val visibleEndPxState = remember { mutableFloatStateOf(Float.NaN) }
    // The default display is gain 10 and speed 25; speedState also sets the mm/s used by the
    // screenshot preview.
    val gainState = remember { mutableStateOf(EcgGain.ECG_GAIN_10) }
    val speedState = remember { mutableStateOf(EcgSpeed.ECG_SPEED_25) }

    // This holds the last non-empty size of the Surface; the onSizeChanged guard below is its only
    // writer here.
    val viewSizeState = remember { mutableStateOf(IntSize.Zero) }
    // Recomputed whenever viewSizeState changes. The width is the view width divided by 16 with
    // integer division, and the height is the full view height; for example, 1600 x 400 px gives
    // widthPx 100 and heightPx 400. The rectangle estimate for morphology reads only heightPx.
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
            // Zero-sized passes and unchanged sizes are skipped, so the derived SizeAndDensity is
            // not invalidated without a real change in size.
            if (it.width > 0 && it.height > 0 && it != viewSizeState.value) {
                viewSizeState.value = it
            }
        }) {
        // Three tool buttons go into extraAction slots 2 to 4, and a fourth, the screenshot
        // button, goes into extraAction1. The trailing lambda receives the item colors and the
        // page modifier and renders the overlay of the selected tool.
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
                    // Focusing this image raises clearSelection before the screenshot tool opens,
                    // so the scaffold drops any current selection.
                    Image(
                        painter = painterResource(Res.drawable.ic_screenshot),
                        contentDescription = stringResource(Res.string.ecg_section_attach_screenshot_description),
                        modifier = Modifier.onFocusEvent {
                            if (it.isFocused) clearSelection = true
                        })
                }
            },
            extraAction2 = {
                IconButton(
                    onClick = { selectedTool = ParallelTool.RULER },
                    enabled = !isToolSelected(ParallelTool.RULER),
                    modifier = Modifier.pointerHoverIcon(if (isToolSelected(ParallelTool.RULER)) PointerIcon.Default else PointerIcon.Crosshair)
                ) {
                    // The ruler button is disabled while the ruler is already active. It shows a
                    // crosshair hover icon only while it can still be picked.
                    Image(painter = painterResource(Res.drawable.ic_ruler),
                        contentDescription = stringResource(Res.string.ecg_section_ruler_description))
                }
            },
            extraAction3 = {
                IconButton(
                    onClick = { selectedTool = ParallelTool.MORPHOLOGY_SELECTION },
                    enabled = !isToolSelected(ParallelTool.MORPHOLOGY_SELECTION),
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Default)
                ) {
                    // Like the ruler button, the morphology and arrhythmia ruler buttons disable
                    // themselves while their tool is active, but they always keep the default
                    // pointer.
                    Image(
                        painter = painterResource(Res.drawable.ic_morphology),
                        contentDescription = stringResource(Res.string.ecg_section_morphology_selection_description)
                    )
                }
            },
            extraAction4 = {
                IconButton(
                    enabled = !isToolSelected(ParallelTool.ARRHYTHMIA_RULER),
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
                    // Every tool overlay gets a width of visibleEndPx converted to dp, so it
                    // covers only the drawn part of the chart and not the full Surface.
                    ParallelTool.RULER -> {
                        // The axis labels turn pixels into units: x through the pixels per sample
                        // and the sampling frequency into ms, and y through the pixels per mV and
                        // the current gain into mV. measurementText applies the same conversions
                        // to the ruler's width and height and joins the two results on separate
                        // lines.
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
                        // The rectangle is 180 px wide and centred on the sample's x position
                        // inside the viewport: start = index x pixelsPerSample - scroll - 90. For
                        // example, index 1000 at 0.5 px per sample with a scroll of 200 gives 210
                        // to 390 px, over the full view height. Because remember is keyed on the
                        // State objects, the lambda reads their current values on each call.
                        val estimateRectByEcgIndex: (Int) -> Rect = remember(
                            pixelsPerSampleState,
                            waveformScrollState,
                            viewInfoState
                        ) {
                            { ecgIndex: Int ->
                                val rectWidthPx = 180f
                                // The scroll position is read on each call rather than captured,
                                // so the rectangle follows scrolling that happens after the lambda
                                // was built.
                                val scrollVal = waveformScrollState.scrollPosition
                                val rectStartOffsetPx =
                                    (ecgIndex * pixelsPerSampleState.value) - scrollVal - rectWidthPx / 2
                                val rectEndOffsetPx = rectStartOffsetPx + rectWidthPx
                                val top = 0f
                                val bottom = viewInfoState.value.heightPx
                                Rect(
                                    rectStartOffsetPx, top,
                                    rectEndOffsetPx, bottom
                                )
                            }
                        }

                        // indexToScroll acts as the trigger and the rectangle estimate supplies
                        // the area. Consumption of the trigger is reported back through
                        // onScrollToIndexPerformed.
                        ValueTriggeredRectEffect(modifier = Modifier.fillMaxHeight()
                                    .width(with(density) { visibleEndPxState.value.toDp() }),
                            targetValue = indexToScroll,
                            rectProvider = estimateRectByEcgIndex,
                            onValueConsumed = onScrollToIndexPerformed,
                            fillColor = ecgSignalColor)

                        // Selection start and end are given in the overlay's own units, together
                        // with the pixels per sample and the sampling frequency needed to convert
                        // them, and a section width that matches the visible chart width.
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
                        var endOffset = arrhythmiaRulerEndState.value.copy(y = 0f)
                        // The vertical extent comes from the measured view height in pixels, while
                        // the start and end only carry x positions.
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
                        // The preview gets the sample count of the first chart's data, or 0 when
                        // chartData is empty, plus the speed and pixel scale needed to size a
                        // screenshot.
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
                                    // The relative range is shifted by the first visible index;
                                    // for example, 10..510 with a visible start of 2000 becomes
                                    // 2010..2510.
                                    onAttachScreenshotToReport(
                                        absoluteIndexes, pageOrientation
                                    )
                                    // After attaching, the tool switches to morphology selection,
                                    // so one screenshot selection yields one attach.
                                    selectedTool = ParallelTool.MORPHOLOGY_SELECTION
                                }
                            })
                    }
                }
            }
        }
    }
}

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
    // The label sits in the bottom-start corner with padding of 16 dp horizontal and 8 dp
    // vertical; the tool content below is drawn over the same Box.
    CurrentHeartRateTextView(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        currentChartHeartRate = currentChartHeartRate,
    )

    // The content is keyed on selectedTool.value, and this AnimatedContentScope is passed down so
    // the tool content can animate its own parts. The State holders are passed rather than their
    // values, so reads happen inside the content that needs them.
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
    // For example, requesting RULER while RULER is active gives MORPHOLOGY_SELECTION, and
    // requesting SCREENSHOT_SELECTION from any other tool gives SCREENSHOT_SELECTION.
    val newTool = when (toolRequest) {
        selectedTool.value -> ParallelTool.MORPHOLOGY_SELECTION
        else -> toolRequest
    }
    selectedTool.writeSelectedTool(newTool)
    // The arrhythmia ruler drag is cancelled on every request, including a repeated one, so a drag
    // begun under one tool cannot continue under the next.
    arrhythmiaRulerDragState.writeArrhythmiaRulerDragState(DragState.DragCancel)
}

/**
 * Each of these accessors only returns or assigns the holder's value. A read made during
 * composition, layout or drawing therefore subscribes that scope to the state, just as reading
 * value directly would.
 */
private fun State<Color>.readBackgroundColor(): Color = value

private fun State<Color>.readEcgLabelColor(): Color = value

private fun State<Float>.readGridMinorValue(): Float = value

private fun State<Float>.readGridMajorValue(): Float = value

private fun State<Color>.readGridColor(): Color = value

private fun State<Color>.readGridDivColor(): Color = value

private fun State<Color>.readMarkersColor(): Color = value

private fun MutableState<IntSize>.readViewSize(): IntSize = value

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
 * The float accessors use floatValue, which reads the primitive float without boxing; NaN here
 * means that no selection start exists.
 */
private fun MutableFloatState.readMorphologySelectionStart(): Float = floatValue

private fun MutableFloatState.writeMorphologySelectionStart(value: Float) {
    floatValue = value
}

/**
 * A null end means the selection has a start but no end yet.
 */
private fun MutableState<Float?>.readMorphologySelectionEnd(): Float? = value

private fun MutableState<Float?>.writeMorphologySelectionEnd(value: Float?) {
    this.value = value
}

/**
 * Like the other accessors, the direction pair only wraps value and adds no checks of its own.
 */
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

/**
 * This assigns the chosen page orientation as given, with no validation.
 */
private fun setScreenshotOrientation(
    screenshotOrientation: MutableState<PageOrientation>,
    it: PageOrientation
) {
    screenshotOrientation.value = it
}

/**
 * These size and count readers take the holder as a parameter instead of a receiver, but they
 * behave the same way: one read of value.
 */
private fun totalSamples(totalSamples: State<Int>) =
    totalSamples.value

private fun totalPixels(totalPixels: State<Float>) =
    totalPixels.value

private fun leftSize(leftSize: State<Size>) =
    leftSize.value

private fun previewSize(previewSize: State<Size>) =
    previewSize.value

private fun rightSize(rightSize: State<Size>) =
    rightSize.value

private fun buttonSize(buttonSize: MutableState<IntSize>) =
    buttonSize.value

/**
 * This writes the measured button size back into its holder; buttonOffset below only reads.
 */
private fun setButtonSize(
    buttonSize: MutableState<IntSize>,
    it: IntSize
) {
    buttonSize.value = it
}

private fun buttonOffset(buttonOffset: State<IntOffset>) =
    buttonOffset.value

// Switches to compact mode when the menu is narrower than 570 px.
private fun onCompactModeSizeChanged(
    compactMode: MutableState<Boolean>,
    it: LayoutCoordinates
) {
    // For example, a menu 569 px wide gives compact mode true, and one 570 px wide gives false.
    // The threshold compares raw pixels, so it does not depend on density.
    setCompactMode(compactMode, it.size.width < 570)
}

private fun onLeadsSelectorSizeChanged(
    heightPx: MutableState<Int>,
    it: IntSize
) {
    // Only the height of the measured size is stored; the width is dropped.
    setLeadsSelectorHeightPx(heightPx, it.height)
}

/**
 * The caller must only show this when ecgDataType is non-null, because !! throws a
 * NullPointerException on null. The selector is always given a screen size of 750 dp.
 */
@Composable
private fun AnimatedVisibilityScope.leadsSelectorContent(
    ecgDataType: EcgDataType?,
    selectedLeads: Set<String>,
    onSelectedLeadsChanged: (Set<String>) -> Unit,
    leadsSelectorHeightPx: MutableState<Int>,
) {
    // The measured height of the selector is stored on every size change, and the R-peaks toggle
    // uses it to match its own height.
    VisibleLeadsSelectorView(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .onSizeChanged { onLeadsSelectorSizeChanged(leadsSelectorHeightPx, it) },
        ecgDataType = ecgDataType!!,
        selectedLeads = selectedLeads,
        screenSize = 750.dp,
        selectedLeadsChange = onSelectedLeadsChanged,
    )
}

// Matches the toggle's height to the measured leads selector once it is known.
@Composable
private fun rPeaksToggleContent(
    density: Density,
    showRPeaks: Boolean,
    onShowRPeaksToggle: () -> Unit,
    heightPx: MutableState<Int>,
) {
    // A positive stored height is converted to dp and applied, for example 96 px at density 2
    // gives 48 dp. At 0, the item keeps its natural height.
    LeadsSelectorItemView(
        modifier = Modifier
            .width(36.dp)
            .then(if (leadsSelectorHeightPx(heightPx) > 0) Modifier.height(with(density) { leadsSelectorHeightPx(heightPx).toDp() }) else Modifier),
        selected = showRPeaks,
        label = "R",
        onClick = onShowRPeaksToggle,
    )
}

/**
 * This lays out one row with the four tool buttons on the left and the gain, speed, leads and
 * R-peaks controls centred in the remaining space.
 */
@Composable
private fun ColumnScope.ParallelInferiorMenuCardContent(
    selectedTool: ParallelTool,
    onToolSelected: (ParallelTool) -> Unit,
    itemsModifier: State<Modifier>,
    compactMode: MutableState<Boolean>,
    ecgDataType: EcgDataType?,
    showRPeaks: Boolean,
    ecgGain: vet.inpulse.shared.models.EcgGain,
    onEcgGainSelected: (vet.inpulse.shared.models.EcgGain) -> Unit,
    ecgSpeed: vet.inpulse.shared.models.EcgSpeed,
    onEcgSpeedSelected: (vet.inpulse.shared.models.EcgSpeed) -> Unit,
    selectedLeads: Set<String>,
    onSelectedLeadsChanged: (Set<String>) -> Unit,
    leadsSelectorHeightPx: MutableState<Float>,
    density: Density,
    onShowRPeaksToggle: () -> Unit
) {
    // The row fills the width with a minimum height of 65 dp, and SpaceBetween pushes the tool
    // group and the controls apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .heightIn(65.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tool button is marked selected by comparing with selectedTool and shows its
            // tooltip only outside compact mode. Its click lambda is remembered per
            // onToolSelected, so a new lambda is made only when that callback changes.
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.morphology),
                desc = stringResource(Res.string.analysis_mode),
                selected = selectedTool == ParallelTool.MORPHOLOGY_SELECTION,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Default.BubbleChart,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.MORPHOLOGY_SELECTION) } }
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.ruler),
                desc = stringResource(Res.string.ruler_mode),
                selected = selectedTool == ParallelTool.RULER,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Outlined.PhotoSizeSelectSmall,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.RULER) } }
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.arrhythmia),
                desc = stringResource(Res.string.arrhythmia_ruler_mode),
                selected = selectedTool == ParallelTool.ARRHYTHMIA_RULER,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Outlined.LinearScale,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.ARRHYTHMIA_RULER) } }
            )
            AnalysisBarButton(
                modifier = itemsModifier.value,
                title = stringResource(Res.string.screenshot),
                desc = stringResource(Res.string.screenshot_mode),
                selected = selectedTool == ParallelTool.SCREENSHOT_SELECTION,
                tooltip = !compactMode.value,
                icon = { modifier ->
                    Icon(
                        imageVector = Icons.Default.CropFree,
                        contentDescription = "Settings",
                        modifier = modifier
                    )
                },
                onClick = remember(onToolSelected) { { onToolSelected(ParallelTool.SCREENSHOT_SELECTION) } }
            )
        }


        // Weight 1 gives this Box all the width left after the tool buttons, and the controls are
        // centred inside it.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Gain and speed are stacked vertically and aligned to the end, 4 dp apart.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    EcgGainSelectorView(
                        ecgGain,
                        onEcgGainSelected = onEcgGainSelected,
                    )
                    EcgSpeedSelectorView(
                        ecgSpeed,
                        onEcgSpeedSelected = onEcgSpeedSelected,
                    )
                }
                // The leads selector appears only once ecgDataType is known, and its enter and
                // exit use the inferior menu's transitions.
                AnimatedVisibility(
                    visible = ecgDataType != null
                ) {
                    AnalysisLeadsSelectorView(
                        ecgDataType = ecgDataType,
                        selectedLeads = selectedLeads,
                        onSelectedLeadsChanged = onSelectedLeadsChanged,
                        heightPx = leadsSelectorHeightPx.value,
                        modifier = Modifier
                            .animateEnterExit(
                                enter = parallelInferiorMenuContentEnterTransition(),
                                exit = parallelInferiorMenuContentExitTransition(),
                            ),
                    )
                }
                InpTooltipView(
                    contentDescription = if (showRPeaks) stringResource(Res.string.parallel_hide_r_peaks)
                    else stringResource(Res.string.parallel_show_r_peaks),
                ) {
                    // The height measured around the R-peaks control is written into
                    // leadsSelectorHeightPx, the state that the leads selector above is sized
                    // from.
                    MeasureHeightView(
                        density = density,
                        onHeightChanged = { heightPx ->
                            leadsSelectorHeightPx.value = heightPx
                        },
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The surface is filled with primary while R peaks are shown and
                            // transparent otherwise, and its click toggles them. zIndex 100 draws
                            // it above its siblings.
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = if (showRPeaks) primary else Color.Transparent,
                                modifier = Modifier
                                    .height(AnalyisViewMaxElementHeight)
                                    .zIndex(100f),
                                onClick = onShowRPeaksToggle
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    horizontalArrangement = Arrangement.Absolute.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The "R" label and the heart icon are white while R peaks are
                                    // shown and onSurface otherwise, so they stay readable on
                                    // either background.
                                    Text(
                                        text = "R",
                                        color = White,
                                        style = inpTypography.body1.copy(
                                            fontSize = 30.sp,
                                            color = if (showRPeaks) White else onSurface
                                        )
                                    )


                                    Icon(
                                        imageVector = Icons.Outlined.FavoriteBorder,
                                        tint = if (showRPeaks) White else onSurface,
                                        contentDescription = null,
                                        modifier = Modifier.size(30.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * These are accessors for the menu's own state holders, each doing one read or write of value.
 */
private fun readCompactMode(
    compactMode: MutableState<Boolean>,
) = compactMode.value

private fun writeCompactMode(
    compactMode: MutableState<Boolean>,
    value: Boolean,
) {
    compactMode.value = value
}

private fun readItemsModifier(itemsModifier: State<Modifier>) =
    itemsModifier.value

private fun readLeadsSelectorHeightPx(
    leadsSelectorHeightPx: MutableState<Int>,
) = leadsSelectorHeightPx.value

private fun writeLeadsSelectorHeightPx(
    leadsSelectorHeightPx: MutableState<Int>,
    height: Int,
) {
    leadsSelectorHeightPx.value = height
}

// Card of the inferior menu; its layout switches between one row and two rows depending on compact mode
@Composable
private fun BoxWithConstraintsScope.ParallelInferiorMenuCard(
    modifier: Modifier,
    compactMode: MutableState<Boolean>,
    selectedTool: ParallelTool,
    onToolSelected: (ParallelTool) -> Unit,
    itemsModifier: State<Modifier>,
    ecgDataType: EcgDataType,
    showRPeaks: Boolean,
    ecgGain: EcgGain,
    onEcgGainSelected: (EcgGain) -> Unit,
    ecgSpeed: EcgSpeed,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    selectedLeads: Set<String>,
    onSelectedLeadsChanged: (Set<String>) -> Unit,
    leadsSelectorHeightPx: MutableState<Int>,
    density: Density,
    onShowRPeaksToggle: () -> Unit,
) = Card(
    modifier = modifier.onPlaced {
        // Compact mode is re-evaluated on every placement from the card's pixel width. For
        // example, 1200 px gives true and the two-row layout, while 1240 px or more gives the
        // single row.
        compactMode.value = it.size.width < 1240
    },
    shape = RoundedCornerShape(
        topStart = 8.dp,
        topEnd = 8.dp,
        bottomEnd = 0.dp,
        bottomStart = 0.dp,
    )
) {
    // In the wide layout, one row holds the tools, then the leads selector or a spacer, then gain,
    // speed, notch and R-peaks. The intrinsic max height aligns all items to the tallest.
    if (!compactMode.value) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(intrinsicSize = IntrinsicSize.Max),
            verticalAlignment = Alignment.Bottom
        ) {
            ParallelAnalysisTools(
                modifier = itemsModifier.value,
                selectedTool = selectedTool,
                onToolSelected = onToolSelected
            )
            // The leads selector is shown only for EcgDataType.All. Otherwise, a weighted spacer
            // takes its place, so the right-hand controls still sit at the end.
            if (ecgDataType == EcgDataType.All) {

                Box(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .padding(all = 16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The selector reports its height through onHeight into leadsSelectorHeightPx,
                    // which sizes matching controls elsewhere in the menu.
                    ParallelLeadsSelector(
                        modifier = Modifier.height(height = 64.dp),
                        selectedLeads = selectedLeads,
                        onSelectedLeadsChanged = onSelectedLeadsChanged,
                        onHeight = { leadsSelectorHeightPx.value = it },
                        density = density
                    )
                }
            } else {
                Spacer(
                    modifier = Modifier.weight(weight = 1f)
                )
            }
            Row(
                modifier = Modifier.then(other = itemsModifier.value),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Gain and speed changes are forwarded unchanged to the caller, which owns these
                // values.
                ParallelGainSelector(
                    value = ecgGain,
                    onValueChanged = {
                        onEcgGainSelected(it)
                    },
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                ParallelSpeedSelector(
                    value = ecgSpeed,
                    onValueChanged = {
                        onEcgSpeedSelected(it)
                    },
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                // The notch item shows a fixed 50 Hz label, is always marked selected, and has an
                // empty click handler.
                ParallelTextItem(
                    modifier = Modifier.width(width = 72.dp),
                    text = "50 Hz",
                    selected = true,
                    onClick = {},
                    overline = {
                        Text(text = "Notch")
                    }
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                // R-Peaks reflects showRPeaks and forwards its click to onShowRPeaksToggle; the
                // card keeps no state of its own for it.
                ParallelTextItem(
                    modifier = Modifier.width(width = 72.dp),
                    text = "R-Peaks",
                    selected = showRPeaks,
                    onClick = onShowRPeaksToggle
                )
            }
        }
    } else {
        // In compact mode, the controls are split across two rows
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(space = 4.dp)
        ) {
            // The first compact row keeps the tools, the leads selector or spacer, and the notch
            // and R-peaks items in the same arrangement as the wide row.
            Row(
                modifier = Modifier.fillMaxWidth().height(intrinsicSize = IntrinsicSize.Max),
                verticalAlignment = Alignment.Bottom
            ) {
                ParallelAnalysisTools(
                    modifier = itemsModifier.value,
                    selectedTool = selectedTool,
                    onToolSelected = onToolSelected
                )

                if (ecgDataType == EcgDataType.All) {
                    Box(
                        modifier = Modifier
                            .weight(weight = 1f)
                            .padding(all = 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        ParallelLeadsSelector(
                            modifier = Modifier.height(height = 64.dp),
                            selectedLeads = selectedLeads,
                            onSelectedLeadsChanged = onSelectedLeadsChanged,
                            onHeight = { leadsSelectorHeightPx.value = it },
                            density = density
                        )
                    }
                } else {
                    Spacer(
                        modifier = Modifier.weight(weight = 1f)
                    )
                }

                Row(
                    modifier = Modifier.then(other = itemsModifier.value),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ParallelTextItem(
                        modifier = Modifier.width(width = 72.dp),
                        text = "50 Hz",
                        selected = true,
                        onClick = {},
                        overline = {
                            Text(text = "Notch")
                        }
                    )

                    Spacer(modifier = Modifier.width(width = 4.dp))

                    ParallelTextItem(
                        modifier = Modifier.width(width = 72.dp),
                        text = "R-Peaks",
                        selected = showRPeaks,
                        onClick = onShowRPeaksToggle
                    )
                }
            }

            // The second compact row holds only gain and speed, and a trailing weighted spacer
            // keeps them at the start.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(intrinsicSize = IntrinsicSize.Max)
                    .then(other = itemsModifier.value),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ParallelGainSelector(
                    value = ecgGain,
                    onValueChanged = {
                        onEcgGainSelected(it)
                    },
                )

                Spacer(modifier = Modifier.width(width = 4.dp))

                ParallelSpeedSelector(
                    value = ecgSpeed,
                    onValueChanged = {
                        onEcgSpeedSelected(it)
                    },
                )

                Spacer(modifier = Modifier.weight(weight = 1f))
            }
        }
    }
}
