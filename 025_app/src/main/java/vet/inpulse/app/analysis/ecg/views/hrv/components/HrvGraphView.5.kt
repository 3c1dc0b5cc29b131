package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.edit_enabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.viewModels.hrv.ExportHrvDataState
import vet.inpulse.app.analysis.ecg.views.shared.EcgLeadSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.analysis.ecg.convertOriginalAbsoluteIndexToDownSampledIndex
import vet.inpulse.app.shared.views.VerticalSlider
import vet.inpulse.app.shared.views.inpKeyboardScroll
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * pixelsPerSample is not a key because the lambda reads its value on every call. A new state
 * object passed in would not replace the one already captured.
 */
@Composable
private fun buildScrollCallback(
    analysisInterval: EcgHrvAnalysisInterval,
    waveformsInfos: AnalysisWaveformsInfos,
    scope: CoroutineScope,
    waveformScrollState: WaveformScrollState,
    pixelsPerSample: MutableState<Float>
): (Int) -> Unit = remember(analysisInterval, waveformsInfos, scope, waveformScrollState) {
    { downSampledIndex ->
        scrollToDownSampledIndex(
            analysisInterval,
            waveformsInfos,
            scope,
            waveformScrollState,
            pixelsPerSample,
            downSampledIndex
        )
    }
}

/**
 * Keyed on the callback, so the HRV chart gets the same lambda instance until the callback itself
 * changes.
 */
@Composable
private fun forwardMinHeartRate(onMinHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMinHeartRateChanged) {
        { newBpm -> onMinHeartRateChanged(newBpm) }
    }

@Composable
private fun forwardMeanHeartRate(onMeanHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMeanHeartRateChanged) {
        { newBpm -> onMeanHeartRateChanged(newBpm) }
    }

@Composable
private fun forwardMaxHeartRate(onMaxHeartRateChanged: (Int) -> Unit): (Int) -> Unit =
    remember(onMaxHeartRateChanged) {
        { newBpm -> onMaxHeartRateChanged(newBpm) }
    }

// ECG chart with its selectors, edit switch and gain slider, followed by the HRV chart and the action button.
// In compact mode the sections get fixed heights and the whole column scrolls.
@Composable
private fun AnimatedContentScope.HrvGraphViewContent(
    analysisInterval: EcgHrvAnalysisInterval,
    isCompactMode: Boolean,
    chartConfig: ChartSettingsData,
    minHeartRate: Int,
    meanHeartRate: Int,
    maxHeartRate: Int,
    editMode: Boolean,
    waveformsInfos: AnalysisWaveformsInfos,
    ecgChartData: OfflineEcgChartData,
    calculusLead: EcgLead,
    chartSelectedLead: EcgLead,
    leadItems: Set<EcgLead>,
    speed: EcgSpeed,
    currentHeartRate: Int?,
    indexToScroll: Int?,
    ecgChartVisibleIndexes: IntRange,
    exportHrvDataState: ExportHrvDataState,
    onUpdateRIndexAtVisibleIndex: (Int) -> Unit,
    waveformScrollState: WaveformScrollState,
    onUpdateEcgChartVisibleSamplesRange: (IntRange) -> Unit,
    onSelectRegionRequest: (IntRange?) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onScrollToIndexOnModuleRequest: (downSampledIndex: Int, ecgChartVisibleIndexes: Int) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    onEditModeChanged: (Boolean) -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    onResetHeartRatesRequested: () -> Unit,
    onExportHrvDataRequested: () -> Unit,
    enterTransition: EnterTransition,
    exitTransition: ExitTransition,
    scope: CoroutineScope,
    scrollState: ScrollState,
    hrvData: List<Int>,
    showFps: Boolean,
    interactionSelectRegionIcon: MutableInteractionSource,
    hoverSelectRegionIconColor: Color,
    boxWithConstraintsScope: BoxWithConstraintsScope,
    customEcgGain: MutableFloatState,
    pixelsPerSample: MutableState<Float>,
    selectorsColor: State<Color>,
    selectorsBackgroundColor: State<Color>,
    isSelectRegionHovered: State<Boolean>
) {
    // The end padding reserves room for the scrollbar so it does not cover content. Only compact
    // mode scrolls vertically. The weighted sections below need a bounded height, so in compact
    // mode they switch to fixed heights.
    Column(
        modifier = Modifier
            .padding(end = inpLocalScrollbarStyle.current.thickness)
            .inpKeyboardScroll(waveformScrollState, scope)
            .then(
                if (isCompactMode) Modifier.fillMaxSize().verticalScroll(scrollState)
                else Modifier.fillMaxSize()
            ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // In full mode the ECG row and the HRV chart split the remaining height 1 : 1.5, so the
        // ECG row gets 40% of it.
        Row(
            modifier = if (isCompactMode) Modifier.fillMaxWidth().height(300.dp)
            else Modifier.fillMaxWidth().weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Children of this Box are drawn in order, so the selectors and the edit switch sit on
            // top of the chart.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                // The pixels-per-sample lambda is remembered without keys. It writes into the same
                // state that the scroll callback reads.
                HrvEcgChartView(
                    Modifier.fillMaxSize(),
                    ecgChartData,
                    chartConfig,
                    customEcgGain.floatValue,
                    speed,
                    waveformsInfos,
                    currentHeartRate,
                    waveformScrollState,
                    indexToScroll,
                    editMode,
                    showFps,
                    analysisInterval.selectionAbsoluteIndexes,
                    onUpdateRIndexAtVisibleIndex,
                    onUpdateEcgChartVisibleSamplesRange,
                    remember { { newPixelsPerSample: Float -> pixelsPerSample.value = newPixelsPerSample } },
                    onScrollToIndexOnModuleRequest,
                    onScrollToIndexPerformed
                )

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    EcgSpeedSelectorView(
                        speed,
                        Modifier,
                        selectorsColor.value,
                        selectorsBackgroundColor.value,
                        onEcgSpeedChanged
                    )
                    EcgLeadSelectorView(
                        chartSelectedLead,
                        leadItems,
                        color = selectorsColor.value,
                        backgroundColor = selectorsBackgroundColor.value,
                        onEcgSelectedLeadChanged = onEcgSelectedLeadChanged
                    )
                }

                // Pinned to the top centre of the chart, on a translucent background so the
                // waveform stays visible underneath.
                Row(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                        .padding(horizontal = 4.dp)
                        .align(Alignment.TopCenter),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(Res.string.edit_enabled),
                        modifier = Modifier.padding(end = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Switch(editMode, onEditModeChanged)
                }
            }

            // The slider writes the custom gain directly into the shared float state, which the
            // ECG chart reads on the next recomposition. The lower bound is one fiftieth of
            // GAIN_5's value and the upper bound is GAIN_40's value.
            VerticalSlider(
                customEcgGain.floatValue,
                remember(customEcgGain) { { newGain: Float -> customEcgGain.floatValue = newGain } },
                Modifier.padding(horizontal = 4.dp, vertical = 16.dp),
                valueRange = EcgGain.GAIN_5.gainValue / 50f..EcgGain.GAIN_40.gainValue
            )
        }

        HorizontalDivider()

        // Receives the same selection indexes and scroll state as the ECG chart, so picking a
        // point here scrolls the ECG chart to the matching sample.
        HrvHeartRateVariabilityChartView(
            if (isCompactMode) Modifier.fillMaxWidth().height(320.dp)
            else Modifier.fillMaxWidth().weight(1.5f),
            chartConfig,
            calculusLead,
            hrvData,
            minHeartRate,
            meanHeartRate,
            maxHeartRate,
            editMode,
            waveformsInfos,
            analysisInterval.selectionAbsoluteIndexes,
            ecgChartVisibleIndexes,
            exportHrvDataState,
            waveformScrollState,
            buildScrollCallback(analysisInterval, waveformsInfos, scope, waveformScrollState, pixelsPerSample),
            onSelectRegionRequest,
            forwardMinHeartRate(onMinHeartRateChanged),
            forwardMeanHeartRate(onMeanHeartRateChanged),
            forwardMaxHeartRate(onMaxHeartRateChanged),
            onExportHrvDataRequested
        )

        // The boolean tells the button whether a selection exists. The remembered lambda clears
        // the selection by requesting a null region. The available width comes from the enclosing
        // BoxWithConstraints.
        HrvExtendedFab(
            minHeartRate,
            meanHeartRate,
            maxHeartRate,
            analysisInterval.selectionAbsoluteIndexes != null,
            enterTransition,
            exitTransition,
            interactionSelectRegionIcon,
            isSelectRegionHovered.value,
            remember(onSelectRegionRequest) { { onSelectRegionRequest(null) } },
            onDetectRPeaksRequest,
            onResetHeartRatesRequested,
            hoverSelectRegionIconColor,
            boxWithConstraintsScope.maxWidth
        )
    }
}

/**
 * Scrolls the waveform to a down-sampled absolute index. The waveform scroll index counts from the
 * start of the current selection, so the target is first made relative to the selection's first
 * sample. Example: a selection starting at down-sampled index 1200 and a target of 1500 scroll to
 * relative index 300.
 */
private fun scrollToDownSampledIndex(
    analysisInterval: EcgHrvAnalysisInterval,
    waveformsInfos: AnalysisWaveformsInfos,
    scope: CoroutineScope,
    waveformScrollState: WaveformScrollState,
    pixelsPerSample: MutableState<Float>,
    downSampledAbsoluteIndex: Int
) {
    // With no selection, the offset is computed from original index 0.
    val originalFirstSampleSelectionIndex = analysisInterval.selectionAbsoluteIndexes?.first ?: 0
    val downSampledFirstSampleSelectionIndex =
        convertOriginalAbsoluteIndexToDownSampledIndex(originalFirstSampleSelectionIndex, waveformsInfos)
    val relativeIndexToScroll =
        downSampledAbsoluteIndex - downSampledFirstSampleSelectionIndex
    // pixelsPerSample is read when the coroutine runs, so it uses the chart's latest reported
    // scale.
    scope.launch {
        waveformScrollState.scrollToIndex(
            index = relativeIndexToScroll,
            pixelsPerSample = pixelsPerSample.value
        )
    }
}
