/*
 * Lays out a heart rate variability analysis screen as an optional tab row above an animated
 * content area. The content area shows either a graph view built on the ECG chart or a parameters
 * view with a histogram. The composable keeps no state of its own. The caller supplies the
 * selected tab, chart data, scroll state and computed results, and every user action goes back out
 * through callback parameters. A tab click only calls onTabChanged, and the content changes when
 * the caller passes a new selectedTab. A null selectedTab hides both the tab row and the content.
 */
package vet.inpulse.app.analysis.ecg.views.hrv

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.hrv_graph
import zalnenex.app.generated.resources.parameters_analysis

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.hrv.components.HrvGraphView
import vet.inpulse.app.analysis.ecg.views.hrv.components.HrvParametersAnalysisView
import vet.inpulse.app.analysis.ecg.views.utils.HrvTab
import vet.inpulse.app.shared.analysis.ecg.data.AnalysisWaveformsInfos
import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval
import vet.inpulse.app.shared.data.OfflineEcgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.HistogramData
import vet.inpulse.core.models.model.HrvParameters
import vet.inpulse.core.models.model.HrvPoint
import vet.inpulse.krafiks.WaveformScrollState
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Most parameters are handed straight to one of the two tab views. Only selectedTab, modifier and
 * onTabChanged are used here to build the layout. Data needed only by the hidden tab is still
 * required, so the caller must keep supplying it on every recomposition.
 */
@Composable
fun HrvAnalysisView(
    modifier: Modifier = Modifier,
    chartData: OfflineEcgChartData?,
    leadItems: Set<EcgLead>,
    speed: EcgSpeed,
    gain: EcgGain,
    currentHeartRateState: Int?,
    analysisInterval: EcgHrvAnalysisInterval,
    hrvData: List<List<HrvPoint>>,
    rrList: List<List<Float>>,
    histogram: HistogramData,
    minHeartRate: Int,
    meanHeartRate: Int,
    maxHeartRate: Int,
    waveformsInfos: AnalysisWaveformsInfos,
    parameters: HrvParameters?,
    chartSelectedLead: EcgLead,
    calculusLead: EcgLead,
    selectedTab: HrvTab?,
    chartConfig: ChartSettingsData,
    waveformScrollState: WaveformScrollState,
    indexToScroll: Int?,
    ecgChartVisibleIndexes: IntRange,
    editMode: Boolean,
    onEditModeChanged: (Boolean) -> Unit,
    onAttachScreenshotToReport: () -> Unit,
    onSelectRegionRequest: (IntRange) -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    onVisibleIndexesChanged: (IntRange) -> Unit,
    onUpdateRIndexRequest: (Int?) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onHistogramSettingsRequest: () -> Unit,
    onTabChanged: (HrvTab) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, EcgAnalysisModules) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    onMaxHeartRateChanged: (Int) -> Unit,
    onMeanHeartRateChanged: (Int) -> Unit,
    onMinHeartRateChanged: (Int) -> Unit,
) {
    // The caller's modifier applies only to this outer column. The tab row and the content get
    // their own modifiers, so sizing passed in from outside does not reach them.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no selected tab, this block emits nothing, and the content branch below is empty as
        // well, so the column stays blank apart from its own modifier.
        selectedTab?.let { tab ->
            TabRow(
                selectedTabIndex = tab.ordinal,
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp)
                    .width(400.dp),
                divider = {},
            ) {
                // The tabs are emitted in declaration order of HrvTab.entries, so each tab's
                // position matches its enum ordinal. That is what lets selectedTabIndex use
                // tab.ordinal. If the order of the entries changes, the highlighted tab and the
                // one shown still agree.
                HrvTab.entries.forEach { item ->
                    Tab(
                        selected = tab == item,
                        onClick = { onTabChanged(item) },
                        text = {
                            Text(
                                text = when (item) {
                                    // This when is an expression over the enum, so it must be
                                    // exhaustive. Adding an HrvTab entry will not compile until it
                                    // is given a label here.
                                    HrvTab.HRV_GRAPH -> stringResource(Res.string.hrv_graph)
                                    HrvTab.PARAMETERS_ANALYSIS -> stringResource(Res.string.parameters_analysis)
                                },
                                style = MaterialTheme.typography.labelLarge,
                            )
                        },
                    )
                }
            }
        }

        // Shared by both tabs so switching keeps the same size; the container's weight(1f) lets
        // the content take all column height left after the tab row.
        val tabContentModifier = Modifier
            .fillMaxSize()
            .padding(8.dp)

        // As a worked example, the graph tab with a content width of 400 px gives dir = -1. The
        // incoming content starts at -400 and slides in from the left, while the outgoing content
        // moves to +400. Any other tab reverses both signs.
        AnimatedContent(
            targetState = selectedTab,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            transitionSpec = {
                // The graph tab slides in from the left, any other state from the right
                val dir = if (selectedTab == HrvTab.HRV_GRAPH) -1f else 1f
                slideInHorizontally { width -> (width * dir).toInt() } togetherWith
                        slideOutHorizontally { width -> (-width * dir).toInt() }
            },
        ) { tab ->
            when (tab) {
                // This branch covers the null state, so a transition into or out of no tab
                // animates an empty slot.
                null -> {}
                // The graph view receives the ECG chart inputs, scroll state and editing
                // callbacks, with some names changed on the way. editMode becomes ecgEditMode,
                // onEditModeChanged becomes onEcgEditModeChanged, and onVisibleIndexesChanged
                // becomes onEcgVisibleIndexChanged.
                HrvTab.HRV_GRAPH -> HrvGraphView(
                    tabContentModifier,
                    speed = speed,
                    gain = gain,
                    chartSelectedLead = chartSelectedLead,
                    calculusLead = calculusLead,
                    analysisInterval = analysisInterval,
                    hrvData = hrvData,
                    maxHeartRate = maxHeartRate,
                    meanHeartRate = meanHeartRate,
                    minHeartRate = minHeartRate,
                    chartConfig = chartConfig,
                    leadItems = leadItems,
                    currentHeartRateState = currentHeartRateState,
                    chartData = chartData,
                    waveformsInfos = waveformsInfos,
                    waveformScrollState = waveformScrollState,
                    indexToScroll = indexToScroll,
                    ecgChartVisibleIndexes = ecgChartVisibleIndexes,
                    ecgEditMode = editMode,
                    onEcgEditModeChanged = onEditModeChanged,
                    onSelectRegionRequest = onSelectRegionRequest,
                    onDetectRPeaksRequest = onDetectRPeaksRequest,
                    onEcgVisibleIndexChanged = onVisibleIndexesChanged,
                    onUpdateRIndexRequest = onUpdateRIndexRequest,
                    onEcgSpeedChanged = onEcgSpeedChanged,
                    onEcgSelectedLeadChanged = onEcgSelectedLeadChanged,
                    onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
                    onScrollToIndexPerformed = onScrollToIndexPerformed,
                    onMaxHeartRateChanged = onMaxHeartRateChanged,
                    onMeanHeartRateChanged = onMeanHeartRateChanged,
                    onMinHeartRateChanged = onMinHeartRateChanged,
                )

                // These arguments are passed by position, so their order must match the callee's
                // parameter list. A reordering there that keeps the types the same would not be
                // caught by the compiler. parameters is forwarded as given, even when null. The
                // final lambda returns the user to the graph tab through onTabChanged, which is
                // the same path a tab click uses.
                HrvTab.PARAMETERS_ANALYSIS -> HrvParametersAnalysisView(
                    tabContentModifier,
                    analysisInterval,
                    parameters,
                    histogram,
                    chartConfig,
                    rrList,
                    onAttachScreenshotToReport,
                    onHistogramSettingsRequest,
                    { onTabChanged(HrvTab.HRV_GRAPH) }
                )
            }
        }
    }
}
