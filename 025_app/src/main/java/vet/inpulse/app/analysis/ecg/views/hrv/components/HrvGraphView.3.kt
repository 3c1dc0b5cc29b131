package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.app_ecg_legend
import zalnenex.app.generated.resources.selection_is_too_small
import io.github.koalaplot.core.ChartLayout
import io.github.koalaplot.core.legend.LegendLocation
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.xygraph.DefaultPoint
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import io.github.koalaplot.core.xygraph.XYGraph
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.analysis.ecg.viewModels.hrv.ExportHrvDataState
import vet.inpulse.app.analysis.ecg.views.parallel.DragDirection
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.ClickState
import vet.inpulse.app.shared.utils.DragState
import vet.inpulse.app.shared.utils.LocalSnackbarHostState
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.utils.analysis.ecg.ListIndexAndRelativeIndex
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.utils.analysis.ecg.toAbsolutIndex
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.inpScrollable
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.theme.EcgAnalysisColorsStyle
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.math.length
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.utils.toBpm
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Heart rate chart of the HRV analysis: maps the R peaks to absolute sample indexes, derives the
// axis ranges from the visible beats and turns clicks and drags into R index and region requests.
@Composable
fun HrvHeartRateVariabilityChartView(
    modifier: Modifier = Modifier,
    chartConfig: ChartSettingsData,
    calculusLead: EcgLead,
    hrvData: List<List<HrvPoint>>,
    minHeartRate: Int?,
    meanHeartRate: Int?,
    maxHeartRate: Int?,
    editHeartRate: Boolean,
    waveformsInfos: AnalysisWaveformsInfos,
    selectionAbsoluteIndexes: IntRange?,
    ecgChartVisibleDownSampledAbsoluteIndexes: IntRange,
    exportHrvDataState: ExportHrvDataState?,
    waveformScrollState: WaveformScrollState,
    onRIndexClicked: (Int) -> Unit,
    onSelectRegionRequest: (IntRange) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onExportHrvDataRequested: () -> Unit
) {
    // With no samples, the full-record fallback range 0..<totalSamples would be empty, so nothing
    // is drawn.
    if (waveformsInfos.totalSamples <= 0) return

    val exportHrvDataButtonStatus by remember(exportHrvDataState) {
        derivedStateOf {
            // Only Exporting shows progress; any other state, null included, leaves the button
            // idle.
            if (exportHrvDataState == ExportHrvDataState.Exporting) ButtonStatus.IN_PROGRESS else ButtonStatus.IDLE
        }
    }

    val hrvAbsoluteData by remember(hrvData, waveformsInfos) {
        derivedStateOf {
            hrvData.mapIndexed { waveformIdx, waveformHrvData ->
                waveformHrvData.map { hrvPoint ->
                    val absIndex = ListIndexAndRelativeIndex(
                        listIndex = waveformIdx,
                        index = hrvPoint.rIndex
                    ).toAbsolutIndex(
                        waveformsInfos.absoluteStartIndexes
                    )
                    // Each rIndex is rewritten from its waveform-relative index to an absolute
                    // sample index. This puts all waveforms on one x axis and lets them be
                    // filtered against absolute selections.
                    hrvPoint.copy(rIndex = absIndex)
                }
            }
        }
    }
    val selectedAbsoluteIndexes by remember(selectionAbsoluteIndexes, waveformsInfos) {
        derivedStateOf {
            // With no selection, the whole recording is the shown range.
            selectionAbsoluteIndexes ?: (0..<waveformsInfos.totalSamples)
        }
    }
    val visibleDataPoints by remember(hrvAbsoluteData, selectedAbsoluteIndexes) {
        derivedStateOf {
            val currentIndexes = selectedAbsoluteIndexes
            hrvAbsoluteData.flatten().filter { it.rIndex in currentIndexes }
        }
    }
    val bpmValues by remember(visibleDataPoints) {
        derivedStateOf {
            visibleDataPoints.map { point -> point.lastRRinMs.toBpm() }
        }
    }
    // When no beat falls in the shown range, the axis falls back to 40..140 bpm.
    val minBpm by remember(bpmValues) { derivedStateOf { bpmValues.minOrNull() ?: 40f } }
    val maxBpm by remember(bpmValues) { derivedStateOf { bpmValues.maxOrNull() ?: 140f } }
    val yAxisRange by remember(minBpm, maxBpm) {
        derivedStateOf {
            // With min 60 and max 100 the range is 40 and the padding is 8, giving 52..108. A lone
            // 80 bpm gets range 8 and padding 1.6, giving floor 78.4 to ceil 81.6, so 78..82.
            var range = maxBpm - minBpm
            // A single heart rate value would give an empty range
            if (range == 0f) range = maxBpm * 0.1f
            // The 1 bpm floor keeps the axis from collapsing when every beat reads 0 bpm.
            val padding = (range * 0.2f).coerceAtLeast(1f)

            IntRange(
                floor(minBpm - padding).roundToInt(),
                ceil(maxBpm + padding).roundToInt()
            )
        }
    }
    val (hrAxis, indexesAxis) = remember(yAxisRange, selectedAbsoluteIndexes) {
        val yLength = yAxisRange.last - yAxisRange.first
        // coerceIn(1, yLength) throws when yLength is below 1, so a zero-length range takes the
        // fixed 0..1 model instead. Otherwise the shortest zoom is 20% of the span, and the
        // longest is the whole span. For 52..108 the span is 56 and the shortest zoom is
        // ceil(11.2) = 12.
        val hrAxisModel = if (yLength > 0) {
            IntLinearAxisModel(
                yAxisRange,
                minViewExtent = ceil(yLength * 0.2f).roundToInt().coerceIn(1, yLength),
                maxViewExtent = yLength
            )
        } else {
            IntLinearAxisModel(0..1, minViewExtent = 1, maxViewExtent = 1) // Fallback
        }

        val indexLength = selectedAbsoluteIndexes.last - selectedAbsoluteIndexes.first
        // The same guard applies to the index axis, which has no maximum extent. For 0..9999 the
        // shortest zoom is 1999.8 rounded, which is 2000 samples.
        val indexAxisModel = if (indexLength > 0) {
            IntLinearAxisModel(
                selectedAbsoluteIndexes,
                minViewExtent = (indexLength * 0.2f).roundToInt().coerceIn(1, indexLength)
            )
        } else {
            IntLinearAxisModel(0..1, minViewExtent = 1) // Fallback
        }
        hrAxisModel to indexAxisModel
    }

    val density = key(LocalDensity.current) { LocalDensity.current }

    var viewSize by remember { mutableStateOf<SizeAndDensity?>(null) }
    val pixelsPerBpm by derivedStateOf {
        val currentViewSize = viewSize ?: return@derivedStateOf 0f
        val yRangeLength = yAxisRange.length()
        if (yRangeLength > 0) currentViewSize.heightPx.toFloat() / yRangeLength else 0f
    }
    val pixelsPerSample by derivedStateOf {
        // Before the first layout, one pixel per sample is assumed.
        val currentViewSize = viewSize ?: return@derivedStateOf 1f
        currentViewSize.widthPx.toFloat() / selectedAbsoluteIndexes.length()
    }

    val clickState = remember { mutableStateOf(ClickState.Idle) }
    val clickedOffset = remember { mutableStateOf(Offset.Zero) }
    val dragState = remember { mutableStateOf(DragState.Idle) }
    val selectionStart = remember { mutableStateOf(0f) }
    val selectionEnd = remember { mutableStateOf<Float?>(null) }
    val selectionDirection = remember { mutableStateOf<DragDirection?>(null) }
    val snackBarHostState = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    // The limit is in samples. The message shows it as whole seconds at the chart sampling
    // frequency.
    val selectionRangeLimit = 1000
    val selectionIsToSmall = stringResource(
        Res.string.selection_is_too_small,
        sampleIndexToDuration(
            selectionRangeLimit,
            waveformsInfos.chartSamplingFrequency
        ).inWholeSeconds
    )
    LaunchedEffect(clickState.value, waveformsInfos) {
        when (clickState.value) {
            ClickState.PrimaryClicked -> {
                val clickX = clickedOffset.value.x
                // A tap x is converted to an absolute sample by dividing by pixels per sample and
                // adding the start of the shown range. At 0.1 px per sample, x = 250 lands 2500
                // samples after the start. The callback receives the index converted to the
                // downsampled scale.
                val relativeClickedRIndex = (clickX / pixelsPerSample).roundToInt()
                val absoluteClickedRIndex = relativeClickedRIndex + selectedAbsoluteIndexes.first
                val absoluteDownSampledClickedRIndex =
                    convertOriginalAbsoluteIndexToDownSampledIndex(
                        absoluteClickedRIndex,
                        waveformsInfos
                    )
                onRIndexClicked(absoluteDownSampledClickedRIndex)
                // Returning to Idle changes the effect key, so the next tap restarts this effect.
                // Two taps in a row would otherwise leave the key unchanged.
                clickState.value = ClickState.Idle
            }

            ClickState.Idle -> {
                clickedOffset.value = Offset.Zero
            }

            else -> Unit
        }
    }
    LaunchedEffect(dragState.value) {
        when (dragState.value) {
            DragState.DragEnd -> {
                // 0 is the value the Idle branch resets to, so it is read as no drag having
                // started.
                if (selectionStart.value == 0f) {
                    dragState.value = DragState.Idle
                    return@LaunchedEffect
                }
                val relativeDragStartXIndex = (selectionStart.value / pixelsPerSample).roundToInt()
                val absoluteDragStartXIndex = relativeDragStartXIndex + selectedAbsoluteIndexes.first
                // Both ends are clamped so a pointer released outside the chart still maps inside
                // the shown range.
                val safeAbsoluteDragStartXIndex = absoluteDragStartXIndex.coerceIn(selectedAbsoluteIndexes)
                val relativeDragEndXIndex = ((selectionEnd.value ?: 0f) / pixelsPerSample).roundToInt()
                val absoluteDragEndXIndex = relativeDragEndXIndex + selectedAbsoluteIndexes.first
                val safeAbsoluteDragEndXIndex = absoluteDragEndXIndex.coerceIn(selectedAbsoluteIndexes)

                // Ordering the ends makes a right-to-left drag give the same range as a
                // left-to-right one.
                val firstIndex = min(safeAbsoluteDragStartXIndex, safeAbsoluteDragEndXIndex)
                val lastIndex = max(safeAbsoluteDragStartXIndex, safeAbsoluteDragEndXIndex)
                // Spans shorter than selectionRangeLimit samples are rejected with a snackbar
                // instead of being sent as a region request.
                if (lastIndex - firstIndex < selectionRangeLimit) {
                    scope.launch {
                        snackBarHostState.showSnackbar(
                            selectionIsToSmall
                        )
                    }
                    dragState.value = DragState.Idle
                    return@LaunchedEffect
                }
                onSelectRegionRequest(IntRange(firstIndex, lastIndex))
                // Every exit goes back to Idle, whose branch clears start, end and direction for
                // the next drag.
                dragState.value = DragState.Idle
            }

            DragState.DragCancel -> {
                // Only the end is dropped here; the Idle branch clears the rest.
                selectionEnd.value = null
                dragState.value = DragState.Idle
            }

            DragState.Idle -> {
                selectionStart.value = 0f
                selectionEnd.value = null
                selectionDirection.value = null
            }

            else -> Unit
        }
    }
    val hoverPosition = remember { mutableStateOf<Offset?>(null) }

    // This picks the point nearest the pointer in pixels, if it lies within 12 px. Squared
    // distances avoid a square root. It scans every point, including those whose x falls outside
    // the shown range.
    val hoveredHrvPoint by derivedStateOf {
        val currentHoverPosition = hoverPosition.value ?: return@derivedStateOf null
        // Before the first layout, pixelsPerBpm is 0, so no point can be hovered.
        if (pixelsPerSample <= 0 || pixelsPerBpm <= 0) return@derivedStateOf null

        var closestPoint: HrvPoint? = null
        var minDistanceSq = Float.MAX_VALUE
        val detectionRadiusPx = 12f
        val detectionRadiusSq = detectionRadiusPx * detectionRadiusPx
        val yAxisMaxVisible = yAxisRange.last
        val currentXIndexStart = selectedAbsoluteIndexes.first
        for (waveformData in hrvAbsoluteData) {
            for (point in waveformData) {
                val pointRIndex = point.rIndex
                val pointBpm = point.lastRRinMs.toBpm()
                val pointScreenX = (pointRIndex - currentXIndexStart) * pixelsPerSample
                // Screen y grows downward, so it is measured from the axis top. With top 108, 80
                // bpm and 5 px per bpm, this gives y = 140.
                val pointScreenY = (yAxisMaxVisible - pointBpm.roundToInt()) * pixelsPerBpm

                val dx = currentHoverPosition.x - pointScreenX
                val dy = currentHoverPosition.y - pointScreenY
                val distanceSq = dx * dx + dy * dy
                if (distanceSq < minDistanceSq) {
                    minDistanceSq = distanceSq
                    closestPoint = point
                }
            }
        }
        if (minDistanceSq <= detectionRadiusSq) closestPoint else null
    }
    val analysisColors = EcgAnalysisColorsStyle.current

    val showMilliseconds by remember(selectedAbsoluteIndexes, waveformsInfos) {
        derivedStateOf {
            // Milliseconds are shown only when the shown span is shorter than one second of
            // samples.
            selectedAbsoluteIndexes.length() < waveformsInfos.chartSamplingFrequency
        }
    }

    val useCabrera = koinInject<AppPreferences>().useCabreraSystem.collectAsState()
    val calculusLeadName by remember(calculusLead, useCabrera.value) {
        derivedStateOf {
            calculusLead.displayName(useCabrera = useCabrera.value)
        }
    }
    // Vertical scrolling is added on desktop only; horizontal scrolling applies on every platform.
    val platformModifier = if (NativePlatform.current is KotlinPlatform.Desktop) {
        modifier.inpScrollable(waveformScrollState, orientation = Orientation.Vertical)
    } else {
        modifier
    }
    ChartLayout(
        modifier = platformModifier.inpScrollable(waveformScrollState, orientation = Orientation.Horizontal),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = calculusLeadName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                IconButton(
                    onClick = onExportHrvDataRequested,
                    enabled = exportHrvDataButtonStatus != ButtonStatus.IN_PROGRESS
                ) {
                    if (exportHrvDataButtonStatus == ButtonStatus.IN_PROGRESS) {
                        CircularProgressIndicator()
                    } else {
                        Icon(Icons.Default.Share, contentDescription = null)
                    }
                }
            }
        },
        legend = {
            Text(
                text = stringResource(Res.string.app_ecg_legend),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
        },
        legendLocation = LegendLocation.BOTTOM
    ) {
        XYGraph(
            xAxisModel = indexesAxis,
            yAxisModel = hrAxis,
            modifier = Modifier
                .onSizeChanged { size ->
                    viewSize = SizeAndDensity(widthPx = size.width, heightPx = size.height, density = density)
                }
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = { offset ->
                            clickedOffset.value = offset
                            clickState.value = ClickState.PrimaryClicked
                        }
                    )
                }
        ) {
            // Each waveform gets its own line, so no segment joins the last beat of one waveform
            // to the first of the next. Bpm is rounded to fit the Int axis.
            hrvAbsoluteData.forEach { waveform ->
                LinePlot(
                    data = waveform.map { point -> DefaultPoint(point.rIndex, point.lastRRinMs.toBpm().roundToInt()) }
                )
            }
        }
    }
}
