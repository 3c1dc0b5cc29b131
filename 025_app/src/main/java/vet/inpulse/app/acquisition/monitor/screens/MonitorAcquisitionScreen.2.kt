package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlin.uuid.Uuid
import vet.inpulse.app.EcgGain
import vet.inpulse.app.StandardEcgGain
import vet.inpulse.app.acquisition.monitor.data.EcgLead
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.data.MonitorChartsViewMode
import vet.inpulse.app.acquisition.monitor.data.OnlineEcgChartData
import vet.inpulse.app.acquisition.monitor.utils.createMonitorSummaryCharts
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.acquisition.nibp.utils.createNibpSelectedChartView
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.krafiks.createExpandedPpgChart
import vet.inpulse.app.shared.krafiks.createOnlineMultiLeadEcgCharts
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.configurePositionAndSizeAccordingToIndex
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4

class MonitorAcquisitionScreen(private val recordRef: RecordRef) : Screen {

    @Suppress("UNUSED")
    fun openAnestheticReportChartPreview(
        windowManager: WindowManager,
        windowTitle: String,
    ) {
        // Reuse the preview window already open for this record instead of opening another one
        val openWindows = windowManager.windows.value.map { it.screen }
        // Only a preview screen for this same record counts as already open. Previews for other
        // records do not block a new window.
        val alreadyOpen = openWindows.any {
            it is AnestheticReportChartPreviewScreen && it.recordId == recordRef.recordId
        }
        if (alreadyOpen) {
            // The same predicate as the any check above selects the window to raise.
            val existingWindowRef = windowManager.windows.value.first {
                val screen = it.screen
                screen is AnestheticReportChartPreviewScreen && screen.recordId == recordRef.recordId
            }
            windowManager.bringToFront(existingWindowRef.id)
            // Returning here keeps a second preview window from being launched for the same
            // record.
            return
        }
        // The preview window cannot be resized below 1024 by 1024 dp.
        windowManager.launchWindow(
            screen = AnestheticReportChartPreviewScreen(recordId = recordRef.recordId),
            minSize = DpSize(1024.dp, 1024.dp),
            title = windowTitle,
        )
    }

    private fun isDarkThemeActive(
        systemIsDarkTheme: Boolean,
        anestheticThemeMode: State<ThemeMode>,
    ): Boolean = when (anestheticThemeMode.value) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // SYSTEM defers to the platform setting. LIGHT and DARK override it regardless of the
        // system theme.
        ThemeMode.SYSTEM -> systemIsDarkTheme
    }

    private fun summaryCharts(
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
        // forwarded to the NIBP chart provider
        currentNibpChartMode: State<NibpChartMode>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>,
    ): List<KrafiksChart> {
        // Each chart builder returns an empty list unless its own view mode is active. Because the
        // modes are exclusive, at most one of the four lists fed to waveformState is non-empty.
        if (chartsViewMode.value != MonitorChartsViewMode.SUMMARY) return emptyList()
        val viewInfo = krafiksWaveformViewInfo.value
        // A missing or zero-sized surface gives no charts. Layout needs a measured width and
        // height, so nothing is built until the chart view reports a positive size.
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()

        // The user's priority order is kept and disabled types are dropped. If every type is
        // disabled, an empty list is passed on. A type listed twice in the priorities stays twice.
        val visibleTypes = chartPriorities.value.filter { it in enabledChartTypes.value }

        // The NIBP chart provider ignores its argument. It builds the same chart as the NIBP
        // expanded view, so both views share one set of callbacks and state.
        return createMonitorSummaryCharts(
            viewInfo = viewInfo,
            chartPriorities = visibleTypes,
            chartConfig = chartConfig.value,
            ecgGain = summaryEcgGain.value.gainValue,
            ecgVerticalMillimeters = viewModel.summaryEcgChartVerticalMillimeters,
            ppgChartVerticalLimits = ppgChartLimits.value,
            ppgChartData = viewModel.ppgChartData.ir,
            ecgChartData = ecgChartData.value,
            acquisitionColors = acquisitionColors,
            hrvChartData = hrvChartData.value,
            hrvSource = hrvSource.value,
            gridColor = gridColor.value,
            nibpChartProvider = { _ ->
                nibpSelectedChart(
                    acquisitionColors = acquisitionColors,
                    viewModel = viewModel,
                    nibpLabel = nibpLabel,
                    isInPiPMode = isInPiPMode,
                    currentNibpChartMode = currentNibpChartMode,
                    chartConfig = chartConfig,
                    onlineNibpChartData = onlineNibpChartData,
                    isPerformingNibpProcedure = isPerformingNibpProcedure,
                )
            },
            capnoChartData = viewModel.capnoChartData,
            capnoMaxAxis = capnoMaxAxis.value,
            capnoGridColor = gridDivColor.value,
            hrLabel = hrText,
            pulseLabel = pulseText,
            capnoLabel = capnoText,
            visibleChartsCount = visibleChartsCount.value,
            showSummaryLegend = !isInPiPMode,
        )
    }

    private fun ecgExpandedCharts(
        viewModel: MonitorAcquisitionViewModel,
        ecgLabelColor: Color,
        isInPiPMode: Boolean,
        ecgSignalColor: Color,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        selectedEcgChartData: State<List<OnlineEcgChartData>>,
        expandedEcgGain: State<EcgGain>,
        chartConfig: State<ChartSettingsData>,
    ): List<KrafiksChart> {
        // Only the ECG expanded mode produces charts here. In any other mode this returns an empty
        // list, so stale ECG charts are not drawn.
        if (chartsViewMode.value != MonitorChartsViewMode.ECG_EXPANDED) return emptyList()
        val viewInfo = krafiksWaveformViewInfo.value
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()
        // The summary view passes the raw gainValue, while this view wraps the selected gain in
        // StandardEcgGain.
        return createOnlineMultiLeadEcgCharts(
            viewInfo = viewInfo,
            onlineEcgLeadIChartData = selectedEcgChartData.value,
            textColor = ecgLabelColor,
            ecgChartVerticalMillimeters = viewModel.ecgChartVerticalMillimeters,
            currentEcgGain = StandardEcgGain(expandedEcgGain.value),
            isInPiPMode = isInPiPMode,
            chartThicknessValue = chartConfig.value.chartThickness.value,
            lineColor = ecgSignalColor,
        )
    }

    // --- NIBP EXPANDED ---
    private fun nibpExpandedCharts(
        acquisitionColors: AcquisitionColors,
        viewModel: MonitorAcquisitionViewModel,
        nibpLabel: String,
        isInPiPMode: Boolean,
        chartsViewMode: State<MonitorChartsViewMode>,
        nibpViewInfo: MutableState<SizeAndDensity?>,
        currentNibpChartMode: State<NibpChartMode>,
        chartConfig: State<ChartSettingsData>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>,
    ): List<KrafiksChart> {
        if (chartsViewMode.value != MonitorChartsViewMode.NIBP_EXPANDED) return emptyList()
        // NIBP uses its own view info, written by updateNibpViewInfo, instead of the shared
        // waveform surface size. It stays empty until that size has been reported.
        val viewInfo = nibpViewInfo.value
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()

        val chart = nibpSelectedChart(
            acquisitionColors = acquisitionColors,
            viewModel = viewModel,
            nibpLabel = nibpLabel,
            isInPiPMode = isInPiPMode,
            currentNibpChartMode = currentNibpChartMode,
            chartConfig = chartConfig,
            onlineNibpChartData = onlineNibpChartData,
            isPerformingNibpProcedure = isPerformingNibpProcedure,
        ).apply {
            // Index 0 with a divisor of 1 gives the single NIBP chart the whole measured area.
            configurePositionAndSizeAccordingToIndex(index = 0, viewInfo = viewInfo, divine = 1)
        }

        return listOf(chart)
    }

    /**
     * This is shared by the summary and NIBP expanded views. It reads every State at call time, so
     * each rebuild reflects the current mode, data and procedure flag.
     */
    private fun nibpSelectedChart(
        acquisitionColors: AcquisitionColors,
        viewModel: MonitorAcquisitionViewModel,
        nibpLabel: String,
        isInPiPMode: Boolean,
        currentNibpChartMode: State<NibpChartMode>,
        chartConfig: State<ChartSettingsData>,
        onlineNibpChartData: State<WaveformData.Dynamic>,
        isPerformingNibpProcedure: State<Boolean>,
    ): KrafiksChart = createNibpSelectedChartView(
        modifier = Modifier.fillMaxSize(),
        mode = currentNibpChartMode.value,
        chartConfig = chartConfig.value,
        nibpSelectedChartData = onlineNibpChartData.value,
        isPerformingNibpProcedure = isPerformingNibpProcedure.value,
        nibpLabel = nibpLabel,
        nibpColor = acquisitionColors.nibp,
        useTwoDecimalValues = false,
        isInPiPMode = isInPiPMode,
        onHistoryChartTapped = viewModel::changeCurrentChartToReview,
        isSelectedHistoryChart = { },
        changeMode = viewModel::changeNibpChartMode,
        onStopNibpProcedure = viewModel::stopNibpProcedure,
    )

    // --- PPG EXPANDED ---
    private fun ppgExpandedCharts(
        viewModel: MonitorAcquisitionViewModel,
        acquisitionColors: AcquisitionColors,
        chartsViewMode: State<MonitorChartsViewMode>,
        krafiksWaveformViewInfo: State<SizeAndDensity?>,
        ppgChartLimits: State<Pair<Float, Float>>,
        chartConfig: State<ChartSettingsData>,
    ): List<KrafiksChart> {
        // Only the PPG expanded mode produces charts here.
        if (chartsViewMode.value != MonitorChartsViewMode.PPG_EXPANDED) return emptyList()
        val viewInfo = krafiksWaveformViewInfo.value
        val hasViewInfo = viewInfo != null && viewInfo.widthPx > 0 && viewInfo.heightPx > 0
        if (!hasViewInfo) return emptyList()

        // The expanded chart receives the whole ppgChartData, while the summary uses only its ir
        // series.
        return createExpandedPpgChart(
            viewInfo = viewInfo,
            ppgChartData = viewModel.ppgChartData,
            ppgChartLimits = ppgChartLimits.value,
            acquisitionColors = acquisitionColors,
            chartConfig = chartConfig.value,
        )
    }

    private fun waveformState(
        backgroundColor: Color,
        summaryCharts: State<List<KrafiksChart>>,
        ecgExpandedCharts: State<List<KrafiksChart>>,
        nibpExpandedChart: State<List<KrafiksChart>>,
        ppgExpandedChart: State<List<KrafiksChart>>,
    ): WaveformViewState {
        // The four lists are concatenated in this order. Since the mode checks leave at most one
        // non-empty, the result holds only the active view's charts, or nothing when the surface
        // is unmeasured.
        val charts = summaryCharts.value +
            ecgExpandedCharts.value +
            nibpExpandedChart.value +
            ppgExpandedChart.value

        // The background colour is converted with toFloat4 to the form WaveformViewState takes.
        return WaveformViewState(
            charts = charts,
            globalBackgroundColor = backgroundColor.toFloat4(),
        )
    }

    private fun updateNibpViewInfo(nibpViewInfo: MutableState<SizeAndDensity?>, density: SizeAndDensity) {
        // Writing this MutableState lets anything reading nibpViewInfo see the new size and
        // rebuild the NIBP charts.
        nibpViewInfo.value = density
    }

    private fun changeReviewChart(
        viewModel: MonitorAcquisitionViewModel,
        isPerformingNibpProcedure: State<Boolean>,
        index: Uuid,
    ) {
        // Switching the reviewed chart is ignored while an NIBP procedure is running, so the
        // displayed measurement cannot change mid-procedure.
        if (isPerformingNibpProcedure.value) return
        viewModel.changeCurrentChartToReview(index)
    }

}
