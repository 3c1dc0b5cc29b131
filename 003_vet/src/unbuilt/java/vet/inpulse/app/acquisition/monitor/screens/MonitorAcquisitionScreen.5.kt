package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.utils.createMonitorSummaryCharts
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.nibp.utils.createNibpSelectedChartView
import vet.inpulse.app.shared.krafiks.createExpandedPpgChart
import vet.inpulse.app.shared.krafiks.createOnlineMultiLeadEcgCharts
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4

class MonitorAcquisitionScreen : Screen {

    /**
     * Reading State.value inside a Compose snapshot-observing scope records the read, so whatever
     * calls these accessors is recomputed when the state changes.
     */
    private fun gridMinorValueOf(gridMinorValue: State<Float>): Float = gridMinorValue.value

    private fun gridMajorValueOf(gridMajorValue: State<Float>): Float = gridMajorValue.value

    private fun gridColorOf(gridColor: State<Color>): Color = gridColor.value

    private fun gridDivColorOf(gridDivColor: State<Color>): Color = gridDivColor.value

    /**
     * Builds the summary charts; empty outside the summary view or while the view has no size yet.
     */
    @Suppress("DuplicatedCode")
    private fun summaryChartsOf(
        viewModel: MonitorAcquisitionViewModel,
        isInPiPMode: Boolean,
        acquisitionColors: AcquisitionColors,
        hrText: String,
        pulseText: String,
        capnoText: String,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        chartPriorities: State<List<MonitorAcquisitionChartType>>,
        enabledChartTypes: State<Set<MonitorAcquisitionChartType>>,
        chartConfig: State<ChartSettingsData>,
        summaryEcgGain: State<EcgGain>,
        ppgChartLimits: State<Pair<Float, Float>>,
        ecgChartData: State<Map<EcgLead, OnlineEcgChartData>>,
        hrvChartData: State<WaveformData.Dynamic>,
        hrvSource: State<HrvSource>,
        gridColor: State<Color>,
        capnoMaxAxis: State<Float>,
        gridDivColor: State<Color>,
        visibleChartsCount: State<Int>,
        nibpLabel: String,
        currentNibpChartMode: State<NibpChartMode>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>
    ): List<KrafiksChart> {
        // The mode check comes before the size check, so in any expanded mode this returns an
        // empty list even when the view size is already known.
        if (contentLambda6(chartsViewMode) != MonitorChartsViewMode.SUMMARY) return emptyList()
        val itemDensity = contentLambda47(krafiksWaveformViewInfo)
        // The view info is null until a size has been measured. A measured size of 1080×0 also
        // fails this check, so charts are built only for an area with positive width and height.
        if (itemDensity != null && itemDensity.widthPx > 0 && itemDensity.heightPx > 0) {
            // Keeps the order of the priority list and drops types that are not enabled. For
            // example, priorities [ECG, PPG, CAPNO] with enabled {CAPNO, ECG} gives [ECG, CAPNO].
            // An enabled type that is missing from the priority list is never shown, and a
            // duplicate in the priority list is kept.
            val visibleChartPriorities = contentLambda1(chartPriorities).filter { it in contentLambda2(enabledChartTypes) }  //prioritized charts if enabled
            // The arguments are positional, so their order must match the parameter list of
            // createMonitorSummaryCharts. The NIBP chart is passed as a lambda that ignores
            // cursorSize and builds a new chart each time it is invoked. In the slot where
            // nibpExpandedChartOf passes switchToSummaryChartsMode, this call passes
            // switchToExpandedNibpChartMode.
            return createMonitorSummaryCharts(
                itemDensity,
                visibleChartPriorities,
                contentLambda43(chartConfig),
                contentLambda9(summaryEcgGain).gainValue,
                viewModel.summaryEcgChartVerticalMillimeters,
                contentLambda7(ppgChartLimits),
                viewModel.ppgChartData.ir,
                contentLambda3(ecgChartData),
                acquisitionColors,
                contentLambda4(hrvChartData),
                contentLambda41(hrvSource),
                gridColorOf(gridColor),
                { cursorSize ->
                    createNibpSelectedChartView(
                        Modifier.fillMaxSize(),
                        contentLambda11(currentNibpChartMode),
                        contentLambda43(chartConfig),
                        contentLambda10(onlineNibpChartData),
                        contentLambda13(isPerformingNibpProcedure),
                        nibpLabel,
                        acquisitionColors.nibp,
                        false,
                        isInPiPMode,
                        viewModel::switchToExpandedNibpChartMode,
                        {},
                        viewModel::adjustPressureUpperAxis,
                        viewModel::adjustPressureLowerAxis
                    )
                },
                viewModel.capnoChartData,
                contentLambda5(capnoMaxAxis),
                gridDivColorOf(gridDivColor),
                hrText,
                pulseText,
                capnoText,
                contentLambda8(visibleChartsCount),
                !isInPiPMode
            )
        }
        // Reached in summary mode when no usable size is available yet, so nothing is drawn until
        // layout supplies one.
        return emptyList()
    }

    private fun currentSummaryCharts(summaryCharts: State<List<KrafiksChart>>): List<KrafiksChart> = summaryCharts.value

    /**
     * Provides the ECG charts for the expanded view mode.
     */
    private fun ecgExpandedChartsOf(
        viewModel: MonitorAcquisitionViewModel,
        ecgLabelColor: Color,
        isInPiPMode: Boolean,
        ecgSignalColor: Color,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        selectedEcgChartData: State<List<OnlineEcgChartData>>,
        expandedEcgGain: State<EcgGain>,
        chartConfig: State<ChartSettingsData>
    ): List<KrafiksChart> {
        // Returns charts only in ECG_EXPANDED mode. The summary and PPG builders read the same
        // krafiksWaveformViewInfo, and the mode check keeps them from producing charts at the same
        // time.
        if (contentLambda6(chartsViewMode) != MonitorChartsViewMode.ECG_EXPANDED) return emptyList()
        val itemDensity = contentLambda47(krafiksWaveformViewInfo)
        if (itemDensity != null && itemDensity.widthPx > 0 && itemDensity.heightPx > 0) {
            // The expanded gain is wrapped in StandardEcgGain, while the summary path passes the
            // gainValue of the summary gain. Line thickness comes from chartThickness.value in the
            // chart settings.
            return createOnlineMultiLeadEcgCharts(
                itemDensity,
                contentLambda19(selectedEcgChartData),
                ecgLabelColor,
                viewModel.ecgChartVerticalMillimeters,
                StandardEcgGain(contentLambda22(expandedEcgGain)),
                isInPiPMode,
                contentLambda43(chartConfig).chartThickness.value,
                ecgSignalColor
            )
        }
        // An empty result while the view has no usable size means the ECG expanded view draws
        // nothing until measurement finishes.
        return emptyList()
    }

    private fun currentEcgExpandedCharts(ecgExpandedCharts: State<List<KrafiksChart>>): List<KrafiksChart> = ecgExpandedCharts.value

    /**
     * Provides the NIBP Waveform chart for the expanded view mode.
     */
    private fun nibpExpandedChartOf(
        acquisitionColors: AcquisitionColors,
        viewModel: MonitorAcquisitionViewModel,
        nibpLabel: String,
        isInPiPMode: Boolean,
        chartsViewMode: State<MonitorChartsViewMode>,
        nibpViewInfo: MutableState<SizeAndDensity?>,
        currentNibpChartMode: State<NibpChartMode>,
        chartConfig: State<ChartSettingsData>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>
    ): List<KrafiksChart> {
        // In NIBP_EXPANDED mode the size comes from nibpViewInfo, a separate MutableState, rather
        // than from krafiksWaveformViewInfo.
        if (contentLambda6(chartsViewMode) != MonitorChartsViewMode.NIBP_EXPANDED) return emptyList()
        val nibpSizeAndDensity = contentLambda53(nibpViewInfo)
        if (nibpSizeAndDensity != null && nibpSizeAndDensity.widthPx > 0 && nibpSizeAndDensity.heightPx > 0) {
            // Uses the same factory and argument order as the NIBP chart built inside the summary.
            // The difference is the mode-switch callback, which here is switchToSummaryChartsMode.
            val nibpWaveformChart = createNibpSelectedChartView(
                Modifier.fillMaxSize(),
                contentLambda11(currentNibpChartMode),
                contentLambda43(chartConfig),
                contentLambda10(onlineNibpChartData),
                contentLambda13(isPerformingNibpProcedure),
                nibpLabel,
                acquisitionColors.nibp,
                false,
                isInPiPMode,
                viewModel::switchToSummaryChartsMode,
                {},
                viewModel::adjustPressureUpperAxis,
                viewModel::adjustPressureLowerAxis
            )
            // The chart is placed as index 0 with maxY 1 against the NIBP area's own size, because
            // the factory call does not position it.
            nibpWaveformChart.configurePositionAndSizeAccordingToIndex(
                idx = 0,
                itemSizeAndDensity = nibpSizeAndDensity,
                maxY = 1
            )
            // Wrapped in a one-element list so that it can be joined with the other builders'
            // lists.
            return listOf(nibpWaveformChart)
        }
        return emptyList()
    }

    private fun currentNibpExpandedChart(nibpExpandedChart: State<List<KrafiksChart>>): List<KrafiksChart> = nibpExpandedChart.value

    /**
     * Provides the expanded PPG Waveform chart for the expanded view mode.
     */
    @Suppress("DuplicatedCode")
    private fun ppgExpandedChartOf(
        viewModel: MonitorAcquisitionViewModel,
        acquisitionColors: AcquisitionColors,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        ppgChartLimits: State<Pair<Float, Float>>,
        chartConfig: State<ChartSettingsData>
    ): List<KrafiksChart> {
        // Returns charts only in PPG_EXPANDED mode. The PPG limits and chart settings are read
        // through the same helpers that the summary path uses.
        if (contentLambda6(chartsViewMode) != MonitorChartsViewMode.PPG_EXPANDED) return emptyList()
        val itemDensity = contentLambda47(krafiksWaveformViewInfo)
        if (itemDensity != null && itemDensity.widthPx > 0 && itemDensity.heightPx > 0) {
            // Named arguments here, unlike the summary call. This passes all of
            // viewModel.ppgChartData, while the summary charts take only its ir series.
            return createExpandedPpgChart(
                itemSizeAndDensity = itemDensity,
                chartsData = viewModel.ppgChartData,
                chartLimits = contentLambda7(ppgChartLimits),
                acquisitionColors = acquisitionColors,
                chartSettingsData = contentLambda43(chartConfig)
            )
        }
        return emptyList()
    }

    private fun currentPpgExpandedChart(ppgExpandedChart: State<List<KrafiksChart>>): List<KrafiksChart> = ppgExpandedChart.value

    /**
     * Combines all chart lists into a single [WaveformViewState].
     */
    private fun krafiksWaveformStateOf(
        backgroundColor: Color,
        summaryCharts: State<List<KrafiksChart>>,
        ecgExpandedCharts: State<List<KrafiksChart>>,
        nibpExpandedChart: State<List<KrafiksChart>>,
        ppgExpandedChart: State<List<KrafiksChart>>
    ): WaveformViewState {
        // The concatenation order is summary, ECG, NIBP, PPG. An empty list adds nothing, so the
        // result normally holds only the charts of the active mode.
        val allCharts =
            currentSummaryCharts(summaryCharts) + currentEcgExpandedCharts(ecgExpandedCharts) +
                currentNibpExpandedChart(nibpExpandedChart) + currentPpgExpandedChart(ppgExpandedChart)
        // toFloat4 converts the Compose Color into the Float4 form that WaveformViewState expects
        // for its background.
        return WaveformViewState(
            krafiksCharts = allCharts,
            backgroundColor = backgroundColor.toFloat4()
        )
    }

    /**
     * Gives callers the combined state last stored in the State holder.
     */
    private fun currentKrafiksState(krafiksState: State<WaveformViewState>): WaveformViewState = krafiksState.value

}
