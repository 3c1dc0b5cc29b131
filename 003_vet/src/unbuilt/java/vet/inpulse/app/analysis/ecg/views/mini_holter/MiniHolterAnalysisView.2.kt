/*
 * Builds the bottom control bar of the mini Holter ECG view, plus private helpers that read
 * Compose State values and assemble waveform charts, a grid and a view state from them.
 * MiniHolterInferiorMenu holds no mode, gain, speed or lead state of its own. It shows the values
 * it is given and reports each user choice through a callback, so the caller must store the new
 * value and pass it back in. createMiniHolterCharts and createMiniHolterGrid build the pieces that
 * createMiniHolterChartState joins, with a scroll state and background color, into one
 * WaveformViewState. Most of the other helpers only return a State's current value.
 */
package vet.inpulse.app.analysis.ecg.views.mini_holter

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.shared.krafiks.createGridForAll
import vet.inpulse.app.shared.krafiks.createOfflineSingleLeadEcgChart
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.Grid
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Two icon buttons toggle the ruler and screenshot modes, two labelled buttons step through gain
 * and speed, and a dropdown picks the lead. Every action goes out only as a callback request.
 */
@Composable
fun MiniHolterInferiorMenu(
    modifier: Modifier = Modifier,
    ecgGain: EcgGain,
    ecgSpeed: EcgSpeed,
    ecgLead: EcgLead,
    leadItems: Set<EcgLead>,
    screenShotModeEnabled: Boolean,
    arrhythmiaRulerModeEnabled: Boolean,
    onEcgGainSelected: (EcgGain) -> Unit,
    onEcgSpeedSelected: (EcgSpeed) -> Unit,
    onEcgLeadSelected: (EcgLead) -> Unit,
    onCaptureScreenModeRequest: (Boolean) -> Unit,
    onArrhythmiaRulerModeRequest: (Boolean) -> Unit,
) {
    // Each button gets its own interaction source so hover is tracked per icon. remember keeps the
    // same source across recompositions; a new source on each pass would drop the hover state.
    val interactionSourceForCapture = remember { MutableInteractionSource() }
    val interactionSourceForRuler = remember { MutableInteractionSource() }

    val isCaptureHovered by interactionSourceForCapture.collectIsHoveredAsState()
    val isRulerHovered by interactionSourceForRuler.collectIsHoveredAsState()

    // && binds tighter than ||, so hovering always highlights the icon. Otherwise the icon is
    // highlighted only when screenshot mode is on and ruler mode is off. Example: both modes
    // enabled and not hovered gives false, so the tint is onSurfaceVariant. animateColorAsState
    // fades between the two colors.
    val hoverCaptureScreen = animateColorAsState(
        targetValue = when (isCaptureHovered || screenShotModeEnabled && !arrhythmiaRulerModeEnabled) {
            true -> MaterialTheme.colorScheme.primary
            false -> MaterialTheme.colorScheme.onSurfaceVariant
        },
    )

    // Same rule as the capture icon, with the two flags swapped and the secondary color. With both
    // modes enabled, neither icon is highlighted unless it is hovered.
    val arrhythmiaRulerMode = animateColorAsState(
        targetValue = when (isRulerHovered || arrhythmiaRulerModeEnabled && !screenShotModeEnabled) {
            true -> MaterialTheme.colorScheme.secondary
            false -> MaterialTheme.colorScheme.onSurfaceVariant
        },
    )

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp),
    ) {
        // widthIn keeps the row between 412 and 512 dp wide, and SpaceEvenly spreads the controls
        // across that width.
        Row(
            modifier = Modifier
                .padding(start = 4.dp, end = 4.dp)
                .widthIn(min = 412.dp, max = 512.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            Spacer(modifier = Modifier.width(4.dp))
            // The click sends the negation of the current flag and changes nothing locally. If the
            // caller does not update arrhythmiaRulerModeEnabled, the button keeps sending the same
            // request.
            IconButton(
                onClick = { onArrhythmiaRulerModeRequest(!arrhythmiaRulerModeEnabled) },
                interactionSource = interactionSourceForRuler,
            ) {
                Icon(
                    modifier = Modifier.size(38.dp),
                    painter = painterResource(Res.drawable.ruler_24_filled),
                    contentDescription = "Arrhythmia ruler mode icon",
                    tint = arrhythmiaRulerMode.value,
                )
            }

            // Like the ruler button, this requests the opposite of screenShotModeEnabled and
            // relies on the caller to apply it.
            IconButton(
                onClick = { onCaptureScreenModeRequest(!screenShotModeEnabled) },
                interactionSource = interactionSourceForCapture,
            ) {
                Icon(
                    modifier = Modifier.size(38.dp),
                    painter = painterResource(Res.drawable.ic_screenshot_monitor_24),
                    contentDescription = "Capture screen mode icon",
                    tint = hoverCaptureScreen.value,
                )
            }

            // The label shows the current gain as a fraction, for example ECG_GAIN_2_MM is shown
            // as "1/2".
            LeadingIconsButton(
                label = when (ecgGain) {
                    EcgGain.ECG_GAIN_1_MM -> "1/1"
                    EcgGain.ECG_GAIN_2_MM -> "1/2"
                    EcgGain.ECG_GAIN_4_MM -> "1/4"
                },
                painter = painterResource(Res.drawable.zoom_in_24_filled),
            ) {
                // Each tap requests the next gain in the cycle 1 → 2 → 4 → 1 mm; at ECG_GAIN_4_MM
                // the next tap asks for ECG_GAIN_1_MM. This when and the label's when list every
                // EcgGain value, so both need updating if the enum changes.
                when (ecgGain) {
                    EcgGain.ECG_GAIN_1_MM -> {
                        onEcgGainSelected(EcgGain.ECG_GAIN_2_MM)
                    }
                    EcgGain.ECG_GAIN_2_MM -> {
                        onEcgGainSelected(EcgGain.ECG_GAIN_4_MM)
                    }
                    EcgGain.ECG_GAIN_4_MM -> {
                        onEcgGainSelected(EcgGain.ECG_GAIN_1_MM)
                    }
                }
            }

            LeadingIconsButton(
                label = when (ecgSpeed) {
                    EcgSpeed.ECG_SPEED_25_MM -> "25mm"
                    EcgSpeed.ECG_SPEED_50_MM -> "50mm"
                },
                painter = painterResource(Res.drawable.music_note_24_filled),
            ) {
                // Speed has two values, so each tap flips between 25 and 50 mm.
                when (ecgSpeed) {
                    EcgSpeed.ECG_SPEED_25_MM -> {
                        onEcgSpeedSelected(EcgSpeed.ECG_SPEED_50_MM)
                    }
                    EcgSpeed.ECG_SPEED_50_MM -> {
                        onEcgSpeedSelected(EcgSpeed.ECG_SPEED_25_MM)
                    }
                }
            }

            // The dropdown text comes from each lead's value, in the iteration order of leadItems.
            // The callback ignores the index and forwards only the chosen lead.
            ChooseElementWithDropDown(
                modifier = Modifier
                    .border(
                        width = 1.dp,
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    .clip(MaterialTheme.shapes.large),
                label = ecgLead.value,
                currentElement = ecgLead,
                items = leadItems,
                itemsStrings = leadItems.map { it.value },
                onElementRequest = { index, item ->
                    onEcgLeadSelected(item)
                },
            )
        }
    }
}

/**
 * This helper and the similar ones below return a State's value at the moment they are called.
 * Callers get a snapshot, not a live link to the State.
 */
private fun miniHolterAnalysisViewBackgroundColor(
    backgroundColor: State<Color>,
): Color = backgroundColor.value

private fun miniHolterAnalysisViewGridMinorValue(
    gridMinorValue: State<Float>,
): Float = gridMinorValue.value

private fun miniHolterAnalysisViewGridMajorValue(
    gridMajorValue: State<Float>,
): Float = gridMajorValue.value

private fun miniHolterAnalysisViewGridColor(
    gridColor: State<Color>,
): Color = gridColor.value

private fun miniHolterAnalysisViewGridDivColor(
    gridDivColor: State<Color>,
): Color = gridDivColor.value

private fun miniHolterAnalysisViewMarkersColor(
    markersColor: State<Color>,
): Color = markersColor.value

private fun miniHolterAnalysisViewPixelsPerSample(
    pixelsPerSample: State<Float>,
): Float = pixelsPerSample.value

private fun miniHolterAnalysisViewLaneHeightPx(
    laneHeightPx: State<Float>,
): Float = laneHeightPx.value

// Builds the single-lead charts; nothing is drawn until the view has a size and there is data.
private fun createMiniHolterCharts(
    viewInfo: SizeAndDensity,
    chartData: List<Float>,
    gain: EcgGain,
    chartConfig: ChartSettingsData,
    verticalGraphLines: Int,
    verticalMillimeters: Int,
    speed: EcgSpeed,
    chartSamplingFrequency: Float,
    ecgSignalColor: Color,
    markersColor: State<Color>,
): List<KrafiksChart> {
    // Before layout, the width or height can still be zero; either of those or empty data skips
    // the chart library and returns an empty list.
    if (viewInfo.heightPx > 0 && viewInfo.widthPx > 0 && chartData.isNotEmpty()) {
        // The markers color is read from its State only here, so a later color change shows up
        // only when the charts are rebuilt. The ChartSettingsData fields are unwrapped with .value
        // in the same way, and the gain is wrapped in StandardEcgGain before it is passed on.
        return createOfflineSingleLeadEcgChart(
            viewInfo,
            chartData,
            verticalGraphLines,
            verticalMillimeters,
            speed,
            chartSamplingFrequency,
            StandardEcgGain(gain),
            miniHolterAnalysisViewMarkersColor(markersColor),
            true,
            false,
            chartThickness = chartConfig.chartThickness.value,
            pointMarkerThickness = chartConfig.pointMarkerThickness.value,
            pointMarkerColorOpacity = chartConfig.pointMarkerColorOpacity.value,
            lineMarkerThickness = chartConfig.lineMarkerThickness.value,
            lineMarkerColorOpacity = chartConfig.lineMarkerColorOpacity.value,
            areaMarkerColorOpacity = chartConfig.areaMarkerColorOpacity.value,
            ecgSignalColor = ecgSignalColor,
        )
    }
    return emptyList()
}

private fun miniHolterAnalysisViewCharts(
    charts: State<List<KrafiksChart>>,
): List<KrafiksChart> = charts.value

/**
 * Reads the grid and division colors and the grid thickness once. The returned Grid keeps those
 * values until this function runs again.
 */
private fun createMiniHolterGrid(
    viewInfo: SizeAndDensity,
    verticalMillimeters: Int,
    chartConfig: ChartSettingsData,
    gridColor: State<Color>,
    gridDivColor: State<Color>,
): Grid = createGridForAll(
    miniHolterAnalysisViewGridColor(gridColor),
    miniHolterAnalysisViewGridDivColor(gridDivColor),
    viewInfo,
    verticalMillimeters,
    chartConfig.gridThickness.value,
)

private fun miniHolterAnalysisViewGrid(
    grid: State<Grid>,
): Grid = grid.value

/**
 * Reads the charts, background and grid States at call time and converts the background Color with
 * toFloat4 before passing it to WaveformViewState. The scroll state is passed through as given. If
 * charts is empty, the view state has no waveforms but still has its background and grid.
 */
private fun createMiniHolterChartState(
    waveformScrollState: WaveformScrollState,
    charts: State<List<KrafiksChart>>,
    backgroundColor: State<Color>,
    grid: State<Grid>,
): WaveformViewState = WaveformViewState(
    miniHolterAnalysisViewCharts(charts),
    miniHolterAnalysisViewBackgroundColor(backgroundColor).toFloat4(),
    waveformScrollState = waveformScrollState,
    grid = miniHolterAnalysisViewGrid(grid),
)

private fun miniHolterAnalysisViewChartState(
    chartState: State<WaveformViewState>,
): WaveformViewState = chartState.value

/**
 * Like the other readers, these return the lane size and first visible index as they are when
 * called.
 */
private fun miniHolterAnalysisViewLaneSize(
    laneSize: State<Int>,
): Int = laneSize.value

private fun miniHolterAnalysisViewVisibleStartIndex(
    visibleStartIndex: State<Int>,
): Int = visibleStartIndex.value
