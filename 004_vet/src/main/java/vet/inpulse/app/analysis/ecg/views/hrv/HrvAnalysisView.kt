/*
 * Renders the heart-rate-variability analysis area as an optional row of tabs above an animated
 * content region that shows either the HRV graph view or the parameters analysis view. The
 * composable holds no state of its own. Every value arrives as a parameter, and every user action
 * leaves through a callback, so the caller owns the selected tab, edit mode, scroll position and
 * heart-rate limits. The single `selectedTab` value drives all three parts: the highlighted tab,
 * the slide direction and which child view is composed. `TabLabel` supplies the localized title
 * for each tab.
 */
package vet.inpulse.app.analysis.ecg.views.hrv

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.hrv.ExportHrvDataState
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
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.hrv_graph
import zalnenex.app.generated.resources.parameters_analysis

/**
 * Most parameters pass through unchanged to the matching child view. The tab row, the animation
 * and the parameters view's back action all go through `onTabChanged`, so the selected tab only
 * changes when the caller feeds a new `selectedTab` back in. A null `selectedTab` hides the tabs
 * and leaves the content area empty.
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
    exportHrvDataState: ExportHrvDataState?,
    showFps: Boolean,
    onEditModeChanged: (Boolean) -> Unit,
    onAttachScreenshotToReport: () -> Unit,
    onSelectRegionRequest: (IntRange?) -> Unit,
    onDetectRPeaksRequest: () -> Unit,
    onVisibleIndexesChanged: (IntRange) -> Unit,
    onUpdateRIndexRequest: (visibleIndex: Int) -> Unit,
    onEcgSpeedChanged: (EcgSpeed) -> Unit,
    onEcgSelectedLeadChanged: (EcgLead) -> Unit,
    onHistogramSettingsRequest: () -> Unit,
    onTabChanged: (HrvTab) -> Unit,
    onScrollToIndexOnModuleRequest: (Int, EcgAnalysisModules) -> Unit,
    onScrollToIndexPerformed: () -> Unit,
    onMaxHeartRateChanged: (max: Int) -> Unit,
    onMeanHeartRateChanged: (mean: Int) -> Unit,
    onMinHeartRateChanged: (min: Int) -> Unit,
    onResetHeartRatesRequested: () -> Unit,
    onExportHrvDataRequested: () -> Unit,
) {
    // Spacing of 2.dp separates the tab row from the content. With no tab row, the content is the
    // only child, so no gap appears.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The tab row is built only for a non-null tab, because its selected index is taken from
        // the tab's ordinal and null has none.
        if (selectedTab != null) {
            TabRow(
                modifier = Modifier
                    .padding(start = 8.dp, top = 4.dp)
                    .width(400.dp),
                selectedTabIndex = selectedTab.ordinal,
                divider = {},
            ) {
                // Tabs are emitted in `entries` order, so the n-th tab in the row is `entries[n]`.
                // That is why `selectedTab.ordinal` above lands the indicator on the matching tab.
                HrvTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == selectedTab,
                        onClick = { onTabChanged(tab) },
                        text = { TabLabel(tab = tab) }
                    )
                }
            }
        }
        // weight(1f) on the AnimatedContent makes it take the height left after the TabRow; the
        // tab content fills that height.
        val contentModifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(8.dp)
        // Slide direction depends on which tab is being shown
        val contentTransform: AnimatedContentTransitionScope<HrvTab?>.() -> ContentTransform =
            remember(selectedTab) {
                {
                    // The `remember` is keyed on `selectedTab`, so a fresh lambda is built
                    // whenever the tab changes. It reads that captured value, not the transition
                    // scope's `targetState`, to choose a direction for the tab being entered.
                    when (selectedTab) {
                        HrvTab.PARAMETERS_ANALYSIS, null -> {
                            // Entering the parameters tab, or clearing to null, brings new content
                            // in from the right and pushes the old content out to the left. For
                            // example, with a 400 px wide container, the incoming view starts at x
                            // = 400 and the outgoing view ends at x = -400.
                            slideInHorizontally(initialOffsetX = { it }).togetherWith(
                                slideOutHorizontally(
                                    targetOffsetX = { -it }
                                )
                            )
                        }
                        // This mirrors the branch above: the graph slides in from the left,
                        // starting at -width, while the outgoing parameters view leaves to the
                        // right at +width. Switching back and forth therefore reverses the motion.
                        HrvTab.HRV_GRAPH -> {
                            slideInHorizontally(initialOffsetX = { -it }).togetherWith(
                                slideOutHorizontally(
                                    targetOffsetX = { it }
                                )
                            )
                        }
                    }
                }
            }
        // During a transition, the content lambda is called once for the outgoing state and once
        // for the incoming one. Each call must branch on its own `tab` argument rather than on
        // `selectedTab`, or both children would render the new tab while sliding.
        AnimatedContent(
            modifier = Modifier.weight(1f),
            targetState = selectedTab,
            transitionSpec = contentTransform,
        ) { tab ->
            when (tab) {
                // Null composes nothing. When the target becomes null, the previous tab still
                // slides out using the null-case transform before the area goes blank.
                null -> Unit
                // The graph view gets the full ECG chart, scroll, editing and heart-rate controls.
                // Two names change on the way: `chartData` becomes `ecgChartData`, and
                // `onVisibleIndexesChanged` becomes `onEcgChartVisibleIndexesChanged`.
                HrvTab.HRV_GRAPH ->
                    HrvGraphView(
                        modifier = contentModifier,
                        minHeartRate = minHeartRate,
                        meanHeartRate = meanHeartRate,
                        maxHeartRate = maxHeartRate,
                        analysisInterval = analysisInterval,
                        currentHeartRateState = currentHeartRateState,
                        ecgChartData = chartData,
                        waveformsInfos = waveformsInfos,
                        hrvData = hrvData,
                        leadItems = leadItems,
                        gain = gain,
                        chartSelectedLead = chartSelectedLead,
                        onEcgSelectedLeadChanged = onEcgSelectedLeadChanged,
                        speed = speed,
                        onEcgSpeedChanged = onEcgSpeedChanged,
                        calculusLead = calculusLead,
                        chartConfig = chartConfig,
                        ecgChartVisibleIndexes = ecgChartVisibleIndexes,
                        onEcgChartVisibleIndexesChanged = onVisibleIndexesChanged,
                        onSelectRegionRequest = onSelectRegionRequest,
                        onDetectRPeaksRequest = onDetectRPeaksRequest,
                        onUpdateRIndexRequest = onUpdateRIndexRequest,
                        editMode = editMode,
                        onEditModeChanged = onEditModeChanged,
                        waveformScrollState = waveformScrollState,
                        onScrollToIndexOnModuleRequest = onScrollToIndexOnModuleRequest,
                        indexToScroll = indexToScroll,
                        onScrollToIndexPerformed = onScrollToIndexPerformed,
                        onMaxHeartRateChanged = onMaxHeartRateChanged,
                        onMeanHeartRateChanged = onMeanHeartRateChanged,
                        onMinHeartRateChanged = onMinHeartRateChanged,
                        exportHrvDataState = exportHrvDataState,
                        showFps = showFps,
                        onResetHeartRatesRequested = onResetHeartRatesRequested,
                        onExportHrvDataRequested = onExportHrvDataRequested,
                    )

                // rrList here is the rrList parameter, while the graph tab above is given hrvData;
                // the two lists are not interchangeable.
                HrvTab.PARAMETERS_ANALYSIS ->
                    HrvParametersAnalysisView(
                        modifier = contentModifier,
                        analysisInterval = analysisInterval,
                        rrList = rrList,
                        histogram = histogram,
                        chartConfig = chartConfig,
                        parameters = parameters,
                        onBackToDataRequest = { onTabChanged(HrvTab.HRV_GRAPH) },
                        onHistogramSettingsRequest = onHistogramSettingsRequest,
                        onAttachScreenshotToReport = onAttachScreenshotToReport
                    )
            }
        }
    }
}

/**
 * The title of an HRV tab.
 */
@Composable
private fun TabLabel(tab: HrvTab) {
    // The label is chosen by a `when` expression over `HrvTab`. It has to cover every entry to
    // compile, so adding a tab means adding a title branch here as well as branches in the content
    // `when` and the transition `when` above.
    Text(
        text = when (tab) {
            // Titles come from the generated Compose resources, so they follow the app's current
            // locale and are looked up again on each recomposition of the label.
            HrvTab.HRV_GRAPH -> stringResource(Res.string.hrv_graph)
            HrvTab.PARAMETERS_ANALYSIS -> stringResource(Res.string.parameters_analysis)
        }
    )
}
