/*
 * Hosts the HRV graph area. It keeps a few pieces of local UI state: the hover colour of the
 * select-region icon, animated selector colours, a gain override and pixels-per-sample. It passes
 * them, with all incoming data and callbacks, to HrvGraphViewContent. The box size decides between
 * the compact and wide layouts, and AnimatedContent animates the switch between them. One scroll
 * state is created here and shared by the content and the overlaid scrollbar, so the scrollbar
 * tracks whatever the content scrolls. Most callbacks pass straight through, and only gain and
 * pixels-per-sample are stored and updated locally.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Stateless apart from view-only state. Heart-rate limits, edit mode, selected lead, speed and
 * visible indexes are all owned by the caller and only change through the callbacks.
 */
@Composable
fun HrvGraphView(
    modifier: Modifier = Modifier,
    speed: EcgSpeed,
    gain: EcgGain,
    chartSelectedLead: EcgLead,
    calculusLead: EcgLead,
    analysisInterval: EcgHrvAnalysisInterval,
    hrvData: List<List<HrvPoint>>,
    maxHeartRate: Int,
    meanHeartRate: Int,
    minHeartRate: Int,
    chartConfig: ChartSettingsData,
    leadItems: Set<EcgLead>,
    currentHeartRateState: Int?,
    ecgChartData: OfflineEcgChartData?,
    waveformsInfos: AnalysisWaveformsInfos,
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    ecgChartVisibleIndexes: IntRange,
    editMode: Boolean,
    onEditModeChanged: (Boolean) -> Unit,
    onSelectRegionRequest: (IntRange) -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    onEcgChartVisibleIndexesChanged: (IntRange) -> Unit,
    onUpdateRIndexRequest: (Int) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, EcgAnalysisModules) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit
) {
    // Remembered so the same source survives recomposition. It is handed to the content, so the
    // hover flag reflects whatever element the content attaches it to.
    val selectRegionIconInteractionSource = remember { MutableInteractionSource() }
    val isSelectRegionHovered by selectRegionIconInteractionSource.collectIsHoveredAsState()
    // Chosen again on each recomposition. Hovering switches the icon to inversePrimary, and
    // leaving it returns to onPrimary.
    val selectRegionIconColor = if (isSelectRegionHovered)
        MaterialTheme.colorScheme.inversePrimary
    else
        MaterialTheme.colorScheme.onPrimary

    // Coroutines launched in this scope by the content are cancelled when HrvGraphView leaves the
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Starts at 0 until the content reports a value through onPixelsPerSampleChanged. It is held
    // here rather than inside the content, so the value outlives AnimatedContent swapping between
    // the compact and wide variants.
    var pixelsPerSample by remember { mutableStateOf(0f) }
    // These transitions are built on every recomposition, not remembered. Each combines a fade
    // with a horizontal expand (enter) or shrink (exit).
    val enterExpandTransition = fadeIn().plus(expandHorizontally())
    val exitShrinkTransition = fadeOut().plus(shrinkHorizontally())
    // Shared with chartScrollAdapter, so the scrollbar below and the content read and drive the
    // same scroll position.
    val scrollState = rememberScrollState()
    // Adapter derived from scrollState for InpScrollbarView.
    val chartScrollAdapter = scrollState.inpRememberScrollbarAdapter()
    // Animates towards the theme's primary colour, so a theme change fades smoothly instead of
    // jumping.
    val selectorsDefaultColor by animateColorAsState(
        MaterialTheme.colorScheme.primary
    )
    // Same animated behaviour as above, for the surface colour used behind the selectors.
    val selectorsBackgroundColor by animateColorAsState(
        MaterialTheme.colorScheme.surface
    )
    // Keyed on gain: a new gain from the caller resets the value to gain.gainValue. Between such
    // changes, edits from onEcgGainChanged override it locally and never reach the caller.
    var customEcgGain by remember(gain) { mutableFloatStateOf(gain.gainValue) }

    // BoxWithConstraints exposes maxWidth and maxHeight, which decide the layout mode below.
    BoxWithConstraints(modifier) {
        // Compact layout whenever the box is narrower than 880dp or lower than 600dp
        val compact by remember(maxWidth, maxHeight) {
            // Example: a 1000×500 dp box is compact because its height is under 600 dp, while a
            // 900×700 dp box is not.
            derivedStateOf {
                // Both limits must be met for the wide layout, so either a narrow or a short box
                // alone selects compact.
                if (maxWidth < 880.dp || maxHeight < 600.dp)
                    true
                else
                    false
            }
        }
        // Animates only when compact flips. compactMode is the target value for each composed
        // child, and the BoxWithConstraints scope is passed on so the content can align itself
        // within the box.
        AnimatedContent(compact) { compactMode ->
            HrvGraphViewContent(
                compactMode = compactMode,
                waveformScrollState = waveformScrollState,
                coroutineScope = coroutineScope,
                scrollState = scrollState,
                analysisInterval = analysisInterval,
                chartConfig = chartConfig,
                calculusLead = calculusLead,
                hrvData = hrvData,
                minHeartRate = minHeartRate,
                meanHeartRate = meanHeartRate,
                maxHeartRate = maxHeartRate,
                editMode = editMode,
                waveformsInfos = waveformsInfos,
                ecgChartVisibleIndexes = ecgChartVisibleIndexes,
                onSelectRegionRequest = onSelectRegionRequest,
                onMinHeartRateChanged = onMinHeartRateChanged,
                onMeanHeartRateChanged = onMeanHeartRateChanged,
                onMaxHeartRateChanged = onMaxHeartRateChanged,
                enterExpandTransition = enterExpandTransition,
                exitShrinkTransition = exitShrinkTransition,
                selectRegionIconInteractionSource = selectRegionIconInteractionSource,
                onDetectRPeaksRequest = onDetectRPeaksRequest,
                selectRegionIconColor = selectRegionIconColor,
                boxScope = this@BoxWithConstraints,
                ecgChartData = ecgChartData,
                speed = speed,
                currentHeartRateState = currentHeartRateState,
                indexToScroll = indexToScroll,
                onUpdateRIndexRequest = onUpdateRIndexRequest,
                onEcgChartVisibleIndexesChanged = onEcgChartVisibleIndexesChanged,
                onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
                onScrollToIndexPerformed = onScrollToIndexPerformed,
                ecgGain = customEcgGain,
                onEcgGainChanged = { customEcgGain = it },
                pixelsPerSample = pixelsPerSample,
                onPixelsPerSampleChanged = { pixelsPerSample = it },
                onEcgSpeedChanged = onEcgSpeedChanged,
                chartSelectedLead = chartSelectedLead,
                leadItems = leadItems,
                onEcgSelectedLeadChanged = onEcgSelectedLeadChanged,
                selectorsDefaultColor = selectorsDefaultColor,
                selectorsBackgroundColor = selectorsBackgroundColor,
                onEditModeChanged = onEditModeChanged,
                isSelectRegionHovered = isSelectRegionHovered
            )
        }
        // Scroll bar for the content scroll state
        InpScrollbarView(
            adapter = chartScrollAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysShow = true
        )
    }
}
