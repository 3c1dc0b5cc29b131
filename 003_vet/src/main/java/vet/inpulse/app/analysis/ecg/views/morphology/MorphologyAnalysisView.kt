/*
 * Lays out the morphology analysis screen: a scrollable multi-lead ECG strip on top, and below it
 * a parameter panel beside the per-analysis charts. The strip is rebuilt as a WaveformViewState
 * whenever data, size, speed, gain or colours change, and its scroll state drives the
 * visible-index callbacks. Pointer gestures on the strip feed small state machines held in
 * remembered state: a tap becomes a sample index, and a horizontal drag becomes a selected index
 * range. LaunchedEffects keyed on those states turn pixel offsets into sample indexes through the
 * shared pixels-per-sample value. A scroll request by index centres the viewport on that sample,
 * draws a marker line, and then reports that the request was performed.
 */
package vet.inpulse.app.analysis.ecg.views.morphology

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.github.ajalt.colormath.model.HSV
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.morphology.charts.MorphologyEcgChartsView
import vet.inpulse.app.analysis.ecg.views.morphology.components.MorphologyParametersView
import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.analysis.ecg.views.shared.EcgAnalysisKrafiksContainer
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexAxis
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexMarkerType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyComplexParameterType
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyManagingState
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyMarkersIndexes
import vet.inpulse.app.shared.analysis.ecg.data.EcgMorphologyParameters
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
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inpKeyboardScroll
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberWaveformScrollbarAdapter
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.app.theme.LocalIsDarkTheme
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.Density
import vet.inpulse.app.analysis.shared.views.AnalysesEmptyView
import vet.inpulse.app.shared.views.ValueTriggeredRectEffect
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.krafiks.createOfflineMultiLeadEcgCharts
import vet.inpulse.krafiks.toFloat4

/**
 * Holds no analysis data itself; everything comes from parameters and leaves through the
 * callbacks, while local state covers only view size, gestures and selection pixels. The bottom
 * half gets the analysis inputs directly, and the top strip is built from chartData, speed, gain
 * and chartSamplingFrequency.
 */
@Composable
fun MorphologyAnalysisView(
    modifier: Modifier = Modifier,
    speed: EcgSpeed,
    gain: EcgGain,
    chartSamplingFrequency: Float,
    selectedLead: EcgLead,
    analysisNumbers: List<Int>,
    selectedAnalysisNumber: Int?,
    managingState: EcgMorphologyManagingState?,
    analysisSamplingFrequency: Float?,
    analysisChartData: List<Float>,
    analysisMarkers: EcgMorphologyMarkersIndexes?,
    analysisParameters: EcgMorphologyParameters?,
    analysisComplexAxis: EcgMorphologyComplexAxis?,
    chartConfig: ChartSettingsData,
    leadItems: Set<EcgLead>,
    chartData: OfflineEcgChartData?,
    indexToScroll: Int?,
    waveformScrollState: WaveformScrollState,
    goToParallelViewRequest: () -> Unit,
    onEcgGainChanged: (EcgGain) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onSelectedAnalysisChanged: (Int?) -> Unit,
    onDeleteAnalysisRequest: (Int) -> Unit,
    onManagingStateChanged: (EcgMorphologyManagingState?) -> Unit,
    onCalculationMethodSettingsRequest: () -> Unit,
    onUpdateMorphologyMarker: (EcgMorphologyComplexMarkerType, Int, EcgLead) -> Unit,
    onUpdateMorphologyParameter: (EcgMorphologyComplexParameterType, Float?, EcgLead) -> Unit,
    onSelectSectionForAnalysis: (startIndex: Int, endIndex: Int) -> Unit,
    onVisibleIndexesChanged: (startIndex: Int?, endIndex: Int?) -> Unit,
    onSampleIndexClicked: (index: Int?) -> Unit,
    onScrollToIndexOnModuleRequest: (startIndex: Int, module: EcgAnalysisModules?) -> Unit,
    onScrollToIndexPerformed: () -> Unit
) {
    // The dark-theme flag picks the contrast target for the background and inverts both grid
    // brightness values further down.
    val isDarkTheme = LocalIsDarkTheme.current
    val backColor = if (isDarkTheme) Color.Black else Color.White
    // Blends the theme background towards pure black or white by backgroundContrast, so 0 keeps
    // the theme colour and 1 gives the full contrast colour; the change is animated.
    val background by animateColorAsState(
        lerp(
            MaterialTheme.colorScheme.background,
            backColor,
            chartConfig.backgroundContrast.value
        )
    )

    // Decides whether the analysis charts are shown or covered by the prompt to pick a section; an
    // empty analysisNumbers list means nothing to show.
    val chartsIsVisible by remember(analysisNumbers) {
        derivedStateOf { analysisNumbers.isNotEmpty() }
    }

    val krafiksSignalColor = ecgAnalysisColorsStyle.current.ecgSignal
    val labelColor = MaterialTheme.colorScheme.onSurface

    // Minor grid brightness. On a dark background it is mirrored, so a setting of 0.2 becomes 0.8
    // and the grid keeps the same contrast against black.
    val gridSquare by remember(isDarkTheme, chartConfig) {
        derivedStateOf { if (isDarkTheme) 1f - chartConfig.gridContrast.minor else chartConfig.gridContrast.minor }
    }

    // Major grid brightness, mirrored in the same way as the minor grid value.
    val gridDiv by remember(isDarkTheme, chartConfig) {
        derivedStateOf { if (isDarkTheme) 1f - chartConfig.gridContrast.major else chartConfig.gridContrast.major }
    }

    // A grey with zero hue and saturation whose brightness is gridSquare; animating it lets the
    // grid fade when the theme or contrast changes.
    val gridColor by animateColorAsState(
        HSV(
            0f,
            0f,
            gridSquare,
            1f
        ).toColor()
    )

    val gridDivColor by animateColorAsState(
        HSV(
            0f,
            0f,
            gridDiv,
            1f
        ).toColor()
    )

    // Read from the theme on every recomposition but not part of the chart's remember keys, so a
    // theme change alone does not rebuild the charts with a new marker colour.
    val markerColor = MaterialTheme.colorScheme.primary

    // Keyed on the current density instance so a new density yields a fresh value
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Pixel size of the chart surface, set by onKrafiksSizeChanged. It stays zero until the first
    // layout, so sizes and widths derived from it are zero until then.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // Bundles view pixels with density for the chart builder and for the pixels-per-sample
    // calculation below.
    val viewInfo by remember(viewSize, density) {
        derivedStateOf {
            SizeAndDensity(
                viewSize.width,
                viewSize.height,
                density
            )
        }
    }

    // The strip is drawn 11 big squares of 5 mm each, so 55 mm maps onto the whole view height;
    // this fixes the pixels-per-millimetre scale.
    val verticalSquares = 11
    val mmHeight = verticalSquares * 5

    // Rebuilds the chart set when any input that affects drawing changes; chartData may be null,
    // in which case an empty list of chart data is passed.
    val chart by remember(
        chartData,
        viewInfo,
        speed,
        gain,
        chartSamplingFrequency,
        chartConfig,
        labelColor,
        gridColor,
        gridDivColor,
        krafiksSignalColor
    ) {
        // Uses a fixed gain mode (no automatic zoom) with lead labels shown, at the millimetre
        // height above and the current speed and sampling rate.
        derivedStateOf {
            createOfflineMultiLeadEcgCharts(
                ecgGain = StandardEcgGain(gain),
                isZoomAutomatic = false,
                showLeadsLabel = true,
                chartThickness = chartConfig.chartThickness.value,
                gridThickness = chartConfig.gridThickness.value,
                ecgLabelColor = labelColor,
                gridColor = gridColor,
                gridDivColor = gridDivColor,
                ecgSignalColor = krafiksSignalColor,
                viewInfo = viewInfo,
                ecgSpeed = speed,
                samplingRate = chartSamplingFrequency,
                chartHeightMillimeters = mmHeight,
                markersColor = markerColor,
                selectedEcgChartData = listOfNotNull(chartData)
            )
        }
    }

    // Wraps the charts with the shared horizontal scroll state and the animated background in the
    // form the waveform renderer consumes.
    val chartState by remember(chart, background, waveformScrollState) {
        derivedStateOf {
            WaveformViewState(
                horizontalScrollState = waveformScrollState,
                charts = chart,
                backgroundColor = background.toFloat4()
            )
        }
    }

    // Whenever the view resizes or the charts are rebuilt, the scroll range is recomputed so the
    // scroll maximum matches the new content width.
    LaunchedEffect(key1 = viewSize, key2 = chart) {
        chartState.resizeScroll2(
            viewSize.width,
            viewSize.height
        )
    }

    // The renderer instance is created once and kept for the life of this composable.
    val app = remember { WaveformApp() }
    val scrollAdapter = inpRememberWaveformScrollbarAdapter(waveformScrollState)

    // First visible sample index, from the scroll state against the data's maximum size; it falls
    // back to 0 when there is no data or scroll state.
    val horizontalStartIndex by remember(chartData) {
        derivedStateOf {
            val dataMaxSize = chartData?.data?.data?.maxSize ?: 0
            chartState.horizontalScrollState?.getHorizontalStartVisibleIndex(dataMaxSize) ?: 0
        }
    }

    // Last visible sample index, measured against the number of stored samples; it is 0 when
    // chartData is null.
    val horizontalEndIndex by remember(chartData, chartState) {
        derivedStateOf {
            if (chartData == null) return@derivedStateOf 0
            chartState.horizontalScrollState?.getHorizontalEndVisibleIndex(
                chartData.data.data.storage.size
            ) ?: 0
        }
    }

    // Pixels per sample: view height divided by 55 mm gives px/mm, times the speed value per
    // second, divided by samples per second. Example: 550 px high gives 10 px/mm; with a speed
    // value of 25 and 250 Hz this is 10 * 25 / 250 = 1 px per sample. It is zero before the view
    // is measured.
    val sampleWidth by remember(viewInfo, speed, chartSamplingFrequency) {
        derivedStateOf {
            val pixelsPerMillimeter = viewInfo.heightPx.toFloat() / mmHeight
            val speedSettings = speed.speedValue
            pixelsPerMillimeter * speedSettings / chartSamplingFrequency
        }
    }

    // Absolute pixel position of the last visible sample, used to clamp tap lookups and to hide
    // the scroll marker past the data end. Example: end index 5000 at 1 px per sample gives 5000
    // px.
    val endVisibleIndexPx by remember(chartData, chartState, sampleWidth) {
        derivedStateOf {
            if (chartData == null) return@derivedStateOf 0f
            val horizontalIndex =
                chartState.horizontalScrollState?.getHorizontalEndVisibleIndex(
                    chartData.data.data.storage.size
                ) ?: 0
            horizontalIndex * sampleWidth
        }
    }

    // A tap records its offset here and moves clickState to PrimaryClicked; the effect below
    // converts it and returns the state to Idle.
    var clickState by remember { mutableStateOf(ClickState.Idle) }
    var clickOffset by remember { mutableStateOf(Offset.Zero) }

    // Reports the visible sample range to the caller each time either end changes during
    // scrolling.
    LaunchedEffect(horizontalStartIndex, horizontalEndIndex) {
        onVisibleIndexesChanged(horizontalStartIndex, horizontalEndIndex)
    }

    // Converts the tapped x offset into an absolute sample index by dividing by pixels per sample
    // and adding the first visible index. Example: x 120 px at 2 px/sample with start 300 gives 60
    // + 300 = 360. Setting Idle afterwards restarts the effect, which then clears the offset.
    LaunchedEffect(clickState) {
        when (clickState) {
            ClickState.PrimaryClicked -> {
                val index = (clickOffset.x / sampleWidth).roundToInt() + horizontalStartIndex
                onSampleIndexClicked(index)
                clickState = ClickState.Idle
            }

            ClickState.Idle -> clickOffset = Offset.Zero
            else -> {}
        }
    }

    // Centres the requested sample: its pixel position minus half the viewport. Example: index
    // 1000 at 1 px/sample in an 800 px viewport scrolls to 1000 - 400 = 600.
    LaunchedEffect(indexToScroll) {
        if (indexToScroll == null) return@LaunchedEffect

        val targetOffset = (indexToScroll * sampleWidth).roundToInt() - (waveformScrollState.viewportSize / 2)

        // The target is clamped to the valid scroll range, so indexes near either end scroll as
        // far as possible instead of past the content.
        waveformScrollState.scrollTo(targetOffset.coerceIn(0, waveformScrollState.max))
    }

    LaunchedEffect(clickState) {
        when (clickState) {
            ClickState.PrimaryClicked -> {
                val index = (clickOffset.x / sampleWidth).roundToInt() + horizontalStartIndex
                onSampleIndexClicked(index)
                clickState = ClickState.Idle
            }

            ClickState.Idle -> clickOffset = Offset.Zero
            else -> {}
        }
    }

    // The drag selection is kept in view pixels relative to the strip's left edge; endSelectionPx
    // is null when nothing is being selected, which also hides the highlight box.
    var selectionDragState by remember { mutableStateOf(DragState.Idle) }
    var startSelectionPx by remember { mutableFloatStateOf(0f) }
    // Null means no selection is being drawn; the drag handler treats a null end during a move as
    // grounds to cancel.
    var endSelectionPx by remember { mutableStateOf<Float?>(null) }
    var currentSelectionDirection by remember { mutableStateOf<DragDirection?>(null) }

    // Steps the drag state machine: Cancel clears the end and returns to Idle, End turns the pixel
    // range into a sample range, and Idle resets all selection fields. Start and Drag need no work
    // here.
    LaunchedEffect(selectionDragState) {
        when (selectionDragState) {
            DragState.DragCancel -> {
                endSelectionPx = null
                selectionDragState = DragState.Idle
            }

            DragState.DragEnd -> {
                // A drag that ends with no end position, for example after a cancel has already
                // cleared it, just returns to Idle without reporting a selection.
                val dragEnd = endSelectionPx ?: run {
                    selectionDragState = DragState.Idle
                    return@LaunchedEffect
                }

                // Adds the scroll position so both ends become absolute pixels in the whole
                // recording, not positions on screen.
                val startAbsolute = (waveformScrollState.scrollPosition + startSelectionPx)
                val endAbsolute = (waveformScrollState.scrollPosition + dragEnd)

                // Example: scroll 500, start 100 px, end 40 px, 2 px per sample gives indexes 300
                // and 270.
                val startAbsoluteIndex = (startAbsolute / sampleWidth).roundToInt()
                val endAbsoluteIndex = (endAbsolute / sampleWidth).roundToInt()

                // The drag may run right to left, so the two indexes are ordered; the example
                // above reports (270, 300).
                val selectionStartIndex = min(startAbsoluteIndex, endAbsoluteIndex)
                val selectionEndIndex = max(startAbsoluteIndex, endAbsoluteIndex)

                onSelectSectionForAnalysis(selectionStartIndex, selectionEndIndex)
                selectionDragState = DragState.Idle
            }

            // Idle is both the resting state and the reset point, so every other branch finishes
            // by setting it, which clears the start, the end and the direction.
            DragState.Idle -> {
                startSelectionPx = 0f
                endSelectionPx = null
                currentSelectionDirection = null
            }

            else -> {}
        }
    }

    // Scrolling resets the selection being drawn
    LaunchedEffect(waveformScrollState.scrollPosition) {
        startSelectionPx = 0f
        endSelectionPx = 0f
    }

    // The scope lets keyboard scrolling launch scroll animations outside composition.
    val scope = rememberCoroutineScope()
    val overscrollEffect = rememberOverscrollEffect()

    // The outer column receives keyboard scroll handling for the shared waveform scroll state, so
    // arrow keys move the top strip.
    Column(
        modifier.inpKeyboardScroll(waveformScrollState, scope),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // With weights 0.2 and 1, the strip takes 0.2 / 1.2, about one sixth, of the height left
        // after the 8 dp gap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(.2f)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Bottom padding equal to the scrollbar thickness leaves room for the scrollbar drawn
            // over the bottom edge of this box. Both vertical and horizontal scrolling are bound
            // to the same waveform scroll state.
            EcgAnalysisKrafiksContainer(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(bottom = inpLocalScrollbarStyle.current.thickness)
                    .inpScrollable(state = waveformScrollState, orientation = Orientation.Vertical)
                    .inpScrollable(
                        state = waveformScrollState,
                        orientation = Orientation.Horizontal,
                        overscrollEffect = overscrollEffect
                    )
                    .pointerInput(Unit) {
                        // A primary-button drag draws a selection. On start, start and end are set
                        // to the pointer x and the direction is cleared; each move then adds the
                        // horizontal delta to the end.
                        this.onDragPrimary(
                            onDragStart = { offset ->
                                startSelectionPx = offset.x
                                endSelectionPx = offset.x
                                currentSelectionDirection = null
                                selectionDragState = DragState.DragStart
                            },
                            onDragEnd = {
                                selectionDragState = DragState.DragEnd
                            },
                            onDragCancel = {
                                selectionDragState = DragState.DragCancel
                            }
                        ) { change ->
                            val end = endSelectionPx ?: run {
                                // A move with no end means the selection was already cleared, so
                                // the gesture is treated as cancelled.
                                selectionDragState = DragState.DragCancel
                                return@onDragPrimary
                            }
                            // change is the movement since the last event; accumulating it keeps
                            // the end in view pixels without reading absolute pointer positions.
                            val newEndXPx = end + change.x
                            val delta = newEndXPx - startSelectionPx
                            // The direction is fixed by the first movement of more than 1 px from
                            // the start; smaller jitter leaves it undecided and cannot cancel.
                            if (currentSelectionDirection == null) {
                                currentSelectionDirection = when {
                                    delta < -1f -> DragDirection.LEFT
                                    delta > 1f -> DragDirection.RIGHT
                                    else -> null
                                }
                            }

                            // Dragging back past the start in the opposite direction cancels the selection
                            val dragCanceled = when (currentSelectionDirection) {
                                null -> false
                                DragDirection.LEFT -> delta > 0f
                                DragDirection.RIGHT -> delta < 0f
                            }

                            // Once cancelled, the effect above clears the end, so further moves in
                            // the same gesture also hit the null check and stay cancelled.
                            if (dragCanceled) {
                                selectionDragState = DragState.DragCancel
                                return@onDragPrimary
                            }

                            // Marking the state as Drag keeps the effect above idle during the
                            // drag; only End or Cancel trigger work.
                            endSelectionPx = newEndXPx
                            selectionDragState = DragState.Drag
                        }
                    },
                waveformApp = app,
                chartState = chartState,
                currentModule = EcgAnalysisModules.MORPHOLOGY,
                showFps = false,
                findIndexByOffset = { offset ->
                    val absoluteX = (waveformScrollState.scrollPosition + offset.x).coerceAtMost(endVisibleIndexPx)
                    (absoluteX / sampleWidth).roundToInt()
                },
                onKrafiksSizeChanged = { viewSize = it },
                onIndexForModuleSelected = onScrollToIndexOnModuleRequest,
                onTap = { offset ->
                    clickOffset = offset
                    clickState = ClickState.PrimaryClicked
                }
            ) {
                // The highlight spans from the smaller end with the absolute width, so
                // right-to-left drags draw correctly. Example: start 100, end 40 draws 60 px wide
                // from x 40.
                val selectionEnd = endSelectionPx
                if (selectionEnd != null) {
                    val selectionLeft = min(startSelectionPx, selectionEnd)
                    val selectionWidth = abs(selectionEnd - startSelectionPx)
                    Box(
                        modifier = Modifier
                            .offset(x = with(density) { selectionLeft.toDp() })
                            .width(with(density) { selectionWidth.toDp() })
                            .fillMaxHeight()
                            .background(krafiksSignalColor.copy(alpha = 0.2f))
                    )
                }

                // The marker is drawn only when the requested sample lies at or before the data
                // end and at or after the left edge of the view; otherwise just the completion
                // effect runs.
                if (indexToScroll != null) {
                    val absoluteMarkerPx = indexToScroll * sampleWidth
                    // Subtracting the scroll position turns the absolute pixel into a view x; a
                    // negative value means the sample is scrolled off to the left.
                    if (absoluteMarkerPx <= endVisibleIndexPx) {
                        val markerPx = absoluteMarkerPx - waveformScrollState.scrollPosition
                        if (markerPx >= 0f) {
                            Box(
                                modifier = Modifier
                                    .offset(x = with(density) { markerPx.toDp() })
                                    .width(1.dp)
                                    .fillMaxHeight()
                                    .background(krafiksSignalColor)
                            )
                        }
                    }
                    // Runs once per requested index while the request is non-null, signalling the
                    // caller that the scroll to that index was handled.
                    LaunchedEffect(indexToScroll) {
                        onScrollToIndexPerformed()
                    }
                }
            }

            // The horizontal scrollbar sits over the bottom edge of the strip and uses the adapter
            // built from the same waveform scroll state.
            InpScrollbarView(
                scrollAdapter,
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                isVertical = false
            )
        }

        // Holds the analysis panel, with the empty-state cover stacked over it in the same Box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {

            Row(
                modifier = Modifier.fillMaxSize()
            ) {

                // Width is forced between 280 and 320 dp regardless of the space the row offers,
                // and the remaining width goes to the charts.
                MorphologyParametersView(
                    modifier = Modifier
                        .requiredWidthIn(
                            min = 280.dp,
                            max = 320.dp
                        ),
                    selectedEcgLead = selectedLead,
                    managingState = managingState,
                    parameters = analysisParameters,
                    complexAxis = analysisComplexAxis,
                    onManagingStateChanged = onManagingStateChanged,
                    onCalculationMethodSettingsRequest = onCalculationMethodSettingsRequest
                )

                // Arguments are passed by position, so their order must follow the parameter order
                // of MorphologyEcgChartsView.
                MorphologyEcgChartsView(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    gain,
                    speed,
                    selectedLead,
                    analysisSamplingFrequency,
                    leadItems,
                    analysisChartData,
                    selectedAnalysisNumber,
                    analysisNumbers,
                    analysisMarkers,
                    analysisParameters,
                    analysisComplexAxis,
                    managingState,
                    onEcgGainChanged,
                    onEcgSpeedChanged,
                    onEcgSelectedLeadChanged,
                    onSelectedAnalysisChanged,
                    onDeleteAnalysisRequest,
                    onUpdateMorphologyMarker,
                    onUpdateMorphologyParameter
                )
            }

            // Covers the charts while there is no analysis to show
            AnimatedContent(
                targetState = chartsIsVisible,
                modifier = Modifier.fillMaxSize()
            ) { chartsVisible ->
                if (!chartsVisible) {
                    // Fills the area with the background colour so the charts underneath are
                    // hidden until an analysis exists; the button sends the user to the parallel
                    // view.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background),
                        contentAlignment = Alignment.Center
                    ) {
                        TextButton(onClick = goToParallelViewRequest) {
                            Text("Select a section in the parallel view")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Total width of the highlight rectangle used for scroll requests in the overlay below; half of
 * its numeric value goes on each side of the sample.
 */
private val MORPHO_SELECTION_WIDTH = 180.dp

/**
 * Draws the morphology overlay on the strip from state holders rather than plain values, so reads
 * happen at draw time. It flashes a rectangle around a requested sample and paints the current
 * selection as a translucent blue band, both limited in width to the visible data end.
 */
@Composable
private fun BoxScope.KrafiksOverlayContent(
    density: Density,
    indexToScroll: Int?,
    visibleEndPx: State<Float>,
    pixelsPerSample: State<Float>,
    scrollState: WaveformScrollState,
    viewInfo: State<SizeAndDensity>,
    onScrollToIndexPerformed: () -> Unit,
    ecgSignalColor: Color,
    morphologySelectionStart: MutableFloatState,
    morphologySelectionEnd: MutableState<Float?>,
) {
    // For a requested index, builds a rectangle centred on that sample in view coordinates and
    // hands it to the effect, which reports completion through onScrollToIndexPerformed. Example:
    // index 1000 at 2 px per sample with scroll 1800 centres at 200, so left 110 and right 290 for
    // a width value of 180.
    ValueTriggeredRectEffect(
        modifier = Modifier
            .fillMaxHeight()
            .width(with(density) { visibleEndPx.value.toDp() }), value = indexToScroll, valueAsRect = remember(
        pixelsPerSample,
        scrollState,
        viewInfo
    ) {
        // Fixed-width rect centred on the sample, relative to the current scroll position
        fun(index: Int) = Rect(
            left = index * pixelsPerSample.value - scrollState.scrollPosition - MORPHO_SELECTION_WIDTH.value / 2,
            top = 0f,
            right = index * pixelsPerSample.value - scrollState.scrollPosition + MORPHO_SELECTION_WIDTH.value / 2,
            bottom = viewInfo.value.heightPx.toFloat()
        )
    }, onEffectFinished = onScrollToIndexPerformed, color = ecgSignalColor
    )
    // The canvas covers the same width as the rect effect, and clipRect with no bounds clips the
    // drawing to that canvas area.
    Canvas(
        modifier = Modifier
            .fillMaxHeight()
            .width(with(density) { visibleEndPx.value.toDp() }), onDraw = remember {
        // Remembered without keys; it still shows current values because it reads the state
        // holders inside the draw block.
        fun DrawScope.() {
            // Nothing is drawn while the selection end is null; otherwise a band from the start x
            // to the end x is drawn at the full canvas height.
            if (morphologySelectionEnd.value != null) {
                clipRect {
                    drawRect(
                        color = Color.Blue.copy(alpha = 0.3f), topLeft = Offset(
                            x = morphologySelectionStart.floatValue, y = 0f
                        ), size = Size(
                            width = (morphologySelectionEnd.value ?: 0f) - morphologySelectionStart.floatValue,
                            height = this.size.height
                        )
                    )
                }
            }
        }
    })
}

/**
 * Shows the empty-analyses view, filled with the theme background, when isVisible is false, and
 * draws nothing when it is true.
 */
@Composable
private fun AnimatedContentScope.AnimatedContentBody(
    goToParallelViewRequest: () -> Unit,
    isVisible: Boolean
) {
    // The boolean is matched as false or else, so true takes the empty branch.
    when (isVisible) {
        false -> {
            AnalysesEmptyView(goToParallelViewRequest = goToParallelViewRequest, modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background))
        }

        else -> {
            // Nothing is shown while the content is visible
        }
    }
}
