/*
 * Builds the heart rate variability chart from per-waveform HRV points by moving each R index into
 * one absolute sample space, keeping only points inside the current selection (or the whole
 * recording) and deriving padded bpm axis bounds and pixel-per-unit scales from them. Clicks and
 * drags are handled through the click and drag state held here: two LaunchedEffects turn stored
 * pixel positions into absolute sample indexes, report them through the callbacks, then set the
 * state back to Idle, which clears the stored positions. The derived values and state all go to
 * hrvChartContent, which builds the content of ChartLayout.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.heart_rate_variability
import zalnenex.app.generated.resources.selection_is_too_small
import io.github.koalaplot.core.ChartLayout
import io.github.koalaplot.core.legend.LegendLocation
import io.github.koalaplot.core.xygraph.IntLinearAxisModel
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.jetbrains.compose.resources.stringResource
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
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.math.length
import vet.inpulse.shared.utils.toBpm

// Draws the heart rate variability chart. It derives the chart data and axis
// ranges from the inputs, keeps the selection and drag state, handles clicks
// and selections, and lays out the chart.
@Composable
internal fun HrvHeartRateVariabilityChartView(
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
    onRIndexClicked: (absoluteDownSampledIndex: Int) -> Unit,
    onSelectRegionRequest: (IntRange) -> Unit,
    onMinHeartRateChanged: (Int?) -> Unit,
    onMeanHeartRateChanged: (Int?) -> Unit,
    onMaxHeartRateChanged: (Int?) -> Unit,
) {
    // Without samples nothing is drawn; the default selection 0..<totalSamples below relies on
    // this count being positive.
    if (waveformsInfos.totalSamples <= 0) return
    val hrvAbsoluteData by remember(hrvData, waveformsInfos) {
        derivedStateOf {
            // Each point's rIndex is relative to its own waveform list; toAbsolutIndex uses the
            // list position and absoluteStartIndexes to put points from every waveform on one
            // shared x axis, while copy keeps the other fields.
            hrvData.mapIndexed { waveformIndex, data ->
                data.map {
                    it.copy(
                        rIndex = toAbsolutIndex(
                            ListIndexAndRelativeIndex(waveformIndex, it.rIndex),
                            waveformsInfos.absoluteStartIndexes
                        )
                    )
                }
            }
        }
    }
    val selectedAbsoluteIndexes by remember(selectionAbsoluteIndexes, waveformsInfos) {
        // With no selection the whole recording is used, e.g. 5000 samples gives 0..4999.
        derivedStateOf { selectionAbsoluteIndexes ?: 0..<waveformsInfos.totalSamples }
    }
    val visibleDataPoints by remember(hrvAbsoluteData, selectedAbsoluteIndexes) {
        // Only points whose absolute R index lies in the selection feed the bpm values, so the y
        // range follows the selected region.
        derivedStateOf { hrvAbsoluteData.flatten().filter { it.rIndex in selectedAbsoluteIndexes } }
    }
    val bpmValues by remember(visibleDataPoints) {
        derivedStateOf { visibleDataPoints.map { it.lastRRinMs.toBpm() } }
    }
    val minBpm by remember(bpmValues) {
        // The fallbacks 40 and 140 apply when the selection holds no points, so the axis still has
        // a usable range.
        derivedStateOf { bpmValues.minOrNull() ?: 40f }
    }
    val maxBpm by remember(bpmValues) {
        derivedStateOf { bpmValues.maxOrNull() ?: 140f }
    }
    val yAxisRange by remember(minBpm, maxBpm) {
        derivedStateOf {
            val range = maxBpm - minBpm
            // Equal bpm values would give a zero range, so 10% of maxBpm is used instead: all
            // points at 80 give safeRange 8, padding 1.6 and an axis of 78..82.
            val safeRange = if (range == 0f) maxBpm * 0.1f else range
            // Padding is 20% of the range but at least 1 bpm; for min 60 and max 100 it is 8,
            // giving 52..108.
            val padding = (safeRange * 0.2f).coerceAtLeast(1f)
            IntRange(
                floor(minBpm - padding).roundToInt(),
                ceil(maxBpm + padding).roundToInt()
            )
        }
    }
    // Recomputed only when the y range or selection changes; the pair is destructured as y axis
    // first, x axis second.
    val (hrAxis, indexesAxis) = remember(yAxisRange, selectedAbsoluteIndexes) {
        val safeYRange = yAxisRange.last - yAxisRange.first
        val yAxis = if (safeYRange > 0) {
            // The tightest zoom is 20% of the range, rounded up and kept within 1..range; for
            // 52..108 that is ceil(11.2) = 12. maxViewExtent equal to the full range stops zooming
            // out past the padded bounds.
            val rawMinViewExtent = ceil(safeYRange * 0.2f).roundToInt()
            val minViewExtent = rawMinViewExtent.coerceIn(1, safeYRange)
            IntLinearAxisModel(
                yAxisRange,
                minViewExtent = minViewExtent,
                maxViewExtent = safeYRange
            )
        } else {
            // A zero-width y range falls back to a fixed 0..1 axis.
            IntLinearAxisModel(
                range = IntRange(0, 1),
                minViewExtent = 1,
                maxViewExtent = 1,
            )
        }

        val safeXRange = selectedAbsoluteIndexes.last - selectedAbsoluteIndexes.first
        val xAxis = if (safeXRange > 0) {
            // The x axis spans the selection with a tightest zoom of 20% of its span, e.g. 0..4999
            // gives 999.8, rounded to 1000.
            val rawMinViewExtent = (safeXRange * 0.2f).roundToInt()
            val minViewExtent = rawMinViewExtent.coerceIn(1, safeXRange)
            IntLinearAxisModel(
                selectedAbsoluteIndexes,
                minViewExtent = minViewExtent
            )
        } else {
            // A selection of a single sample falls back to a 0..1 axis.
            IntLinearAxisModel(
                range = IntRange(0, 1),
                minViewExtent = 1,
            )
        }
        yAxis to xAxis
    }
    val density = key(LocalDensity.current) { LocalDensity.current }
    // Stays null until a size is stored; until then pixelsPerBpm is 0 and pixelsPerSample is 1.
    var viewSize: SizeAndDensity? by remember { mutableStateOf(null) }

    // Vertical scale: view height in pixels divided by yAxisRange.length(), or 0 when the view or
    // the range has no extent.
    val pixelsPerBpm by derivedStateOf {
        val view = viewSize
        if (view == null) {
            0f
        } else {
            val safeRange = yAxisRange.length()
            if (safeRange > 0) view.heightPx.toFloat() / safeRange.toFloat() else 0f
        }
    }
    // Horizontal scale used to turn pixel x positions into sample offsets within the selection.
    val pixelsPerSample by derivedStateOf {
        viewSize?.let {
            it.widthPx / selectedAbsoluteIndexes.length().toFloat()
        } ?: 1f
    }
    val snackBarHostState = LocalSnackbarHostState.current
    val coroutineScope = rememberCoroutineScope()
    var clickState by remember { mutableStateOf(ClickState.Idle) }
    var clickedOffset by remember { mutableStateOf(Offset.Zero) }
    var dragState by remember { mutableStateOf(DragState.Idle) }
    // 0f means no drag start has been recorded; the DragEnd branch checks for it.
    var selectionStart by remember { mutableStateOf(0f) }
    var selectionEnd: Float? by remember { mutableStateOf(null) }
    var selectionDirection: DragDirection? by remember { mutableStateOf(null) }

    val analysisColorsStyle = ecgAnalysisColorsStyle.current
    // Recomputed only when the waveform infos or the selection change.
    val showMilliseconds by remember(waveformsInfos, selectedAbsoluteIndexes) {
        derivedStateOf { showMilliseconds(waveformsInfos, selectedAbsoluteIndexes) }
    }

    // Keyed on clickState, so setting it to Idle after a click reruns this effect and clears
    // clickedOffset.
    LaunchedEffect(clickState, waveformsInfos) {
        when (clickState) {
            ClickState.Idle -> clickedOffset = Offset.Zero
            ClickState.PrimaryClicked -> {
                // Pixel x over pixels per sample gives the offset into the selection: x 200 at 0.5
                // px per sample with the selection starting at 1000 gives 1400.
                val absoluteIndex =
                    (clickedOffset.x / pixelsPerSample).roundToInt() + selectedAbsoluteIndexes.first
                val absoluteDownSampledIndex =
                    convertOriginalAbsoluteIndexToDownSampledIndex(absoluteIndex, waveformsInfos)
                onRIndexClicked(absoluteDownSampledIndex)
                clickState = ClickState.Idle
            }

            else -> Unit
        }
    }


    // Duration of 1000 samples at the chart sampling frequency, matching the 1000-sample minimum
    // below; at 250 Hz this is 4 seconds.
    val minSecondsSelectionDuration =
        sampleIndexToDuration(1000, waveformsInfos.chartSamplingFrequency).inWholeSeconds
    val selectionIsToSmall = stringResource(Res.string.selection_is_too_small, minSecondsSelectionDuration)

    // Keyed on dragState; each branch that ends a drag sets Idle, which reruns the effect and
    // clears the selection fields.
    LaunchedEffect(dragState) {
        when (dragState) {
            DragState.Idle -> {
                selectionStart = 0F
                selectionEnd = null
                selectionDirection = null
            }

            // Only the end is dropped here; the Idle branch that follows resets the start and
            // direction.
            DragState.DragCancel -> {
                selectionEnd = null
                dragState = DragState.Idle
            }

            DragState.DragEnd -> {
                // No recorded start means there is no selection to report.
                if (selectionStart == 0F) {
                    dragState = DragState.Idle
                    return@LaunchedEffect
                }
                // Both pixel positions become absolute indexes and are clamped into the selection;
                // a missing end counts as pixel 0, which is the selection start.
                val absoluteIndexStart =
                    (selectionStart / pixelsPerSample).roundToInt() + selectedAbsoluteIndexes.first
                val adjustedAbsoluteIndexStart = absoluteIndexStart.coerceIn(selectedAbsoluteIndexes)
                val absoluteIndexEnd = ((selectionEnd ?: 0f) / pixelsPerSample).roundToInt() + selectedAbsoluteIndexes.first
                val adjustedAbsoluteIndexEnd = absoluteIndexEnd.coerceIn(selectedAbsoluteIndexes)
                // Taking min and max makes leftward and rightward drags give the same ascending
                // range.
                val firstIndex = min(adjustedAbsoluteIndexStart, adjustedAbsoluteIndexEnd)
                val lastIndex = max(adjustedAbsoluteIndexStart, adjustedAbsoluteIndexEnd)
                // Spans under 1000 samples are rejected. The snackbar runs in the composition
                // scope because setting dragState to Idle restarts this effect and would cancel a
                // coroutine started inside it.
                if ((lastIndex - firstIndex) < 1_000) {
                    coroutineScope.launch {
                        snackBarHostState.showSnackbar(selectionIsToSmall)
                    }
                    dragState = DragState.Idle
                    return@LaunchedEffect
                }
                // The requested range is inclusive at both ends.
                onSelectRegionRequest(firstIndex..lastIndex)
                dragState = DragState.Idle
            }

            else -> Unit
        }
    }

    val preferences = koinInject<AppPreferences>()
    // The lead name in the title follows the useCabreraSystem preference as it changes.
    val useCabreraSystem by preferences.useCabreraSystem.collectAsState()
    val calculusLeadName by remember(calculusLead, useCabreraSystem) {
        derivedStateOf { calculusLead.displayName(useCabreraSystem) }
    }
    // The legend is empty; the title shows the lead name in brackets after the chart name.
    ChartLayout(
        modifier = modifier,
        title = {
            Text(
                text = stringResource(Res.string.heart_rate_variability) + " [$calculusLeadName]",
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        },
        legend = {},
        legendLocation = LegendLocation.BOTTOM,
        content = hrvChartContent(
            analysisColorsStyle,
            chartConfig,
            indexesAxis,
            hrAxis,
            waveformsInfos,
            showMilliseconds,
            maxHeartRate,
            meanHeartRate,
            minHeartRate,
            density,
            ecgChartVisibleDownSampledAbsoluteIndexes,
            yAxisRange,
            viewSize,
            hrvAbsoluteData,
            onRIndexClicked,
            clickedOffset,
            clickState,
            selectionStart,
            selectionEnd,
            selectionDirection,
            dragState,
            pixelsPerBpm,
            editHeartRate,
            onMaxHeartRateChanged,
            selectedAbsoluteIndexes,
            onMeanHeartRateChanged,
            onMinHeartRateChanged
        )
    )
}
