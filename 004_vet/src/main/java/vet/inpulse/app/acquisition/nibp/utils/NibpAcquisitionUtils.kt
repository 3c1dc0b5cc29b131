/*
 * Maps the selected NibpChartMode to a KrafiksChart. Online yields a Waveform that draws the live
 * onlineData, while Review and History wrap Compose content in a ComposeChart. Review shows one
 * measurement with delete, favorite and close callbacks, and History plots the measurement
 * summaries. Only Review and History use the modifier and PiP flag; Online takes its styling from
 * nibpColor, nibpLabel and chartConfig.
 */
package vet.inpulse.app.acquisition.nibp.utils

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.krafiks.WaveformData
import vet.inpulse.app.shared.nibp.charts.NibpHistoryChart
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.nibp.views.ReviewNibpMeasurementChartView
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.krafiks.ComposeChart
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.Waveform
import vet.inpulse.krafiks.WaveformLabel
import vet.inpulse.krafiks.toFloat4

/**
 * cursorSize, with its default of 40, affects only the Online waveform; the other branches ignore
 * it.
 */
fun createNibpSelectedChartView(
    modifier: Modifier,
    chartMode: NibpChartMode,
    chartConfig: ChartSettingsData,
    onlineData: WaveformData.Dynamic,
    isPerformingNibpProcedure: Boolean,
    nibpLabel: String,
    nibpColor: Color,
    isFavoriteEnabled: Boolean,
    isInPiPMode: Boolean,
    onDeleteMeasurement: (Uuid) -> Unit,
    onFavoriteMeasurement: (Uuid) -> Unit,
    onOpenOnlineChartRequest: () -> Unit,
    onOpenHistoryChartRequest: () -> Unit,
    cursorSize: Int = 40
): KrafiksChart = when (chartMode) {
    NibpChartMode.Online -> Waveform(data = onlineData.data).apply {
        this.cursorSize = cursorSize

        // Both color bounds and the label get the same nibpColor, so the trace and its label
        // match.
        colorMin = nibpColor.toFloat4()
        colorMax = nibpColor.toFloat4()
        label = WaveformLabel(nibpLabel, colorMax)

        thickness = chartConfig.chartThickness.value
        clipBounds = true
    }

    is NibpChartMode.Review -> ComposeChart {
        val measurement = chartMode.measurement

        // The remember is keyed on the flag and both callbacks, so the close lambda is rebuilt
        // only when one of them changes. While a procedure runs, closing opens the online chart;
        // otherwise it opens the history chart.
        val onNibpAction = remember(
            isPerformingNibpProcedure,
            onOpenOnlineChartRequest,
            onOpenHistoryChartRequest
        ) {
            {
                if (isPerformingNibpProcedure) onOpenOnlineChartRequest()
                else onOpenHistoryChartRequest()
            }
        }

        ReviewNibpMeasurementChartView(
            modifier = modifier,
            nibpSelectedChartData = measurement,
            isPerformingProcedure = isPerformingNibpProcedure,
            isFavoriteEnabled = isFavoriteEnabled,
            isInPiPMode = isInPiPMode,
            onDeleteMeasurement = onDeleteMeasurement,
            onFavoriteMeasurement = onFavoriteMeasurement,
            onCloseRequest = onNibpAction,
            onOpenOnlineChartRequest = onOpenOnlineChartRequest
        )
    }

    is NibpChartMode.History -> ComposeChart {
        // History mode reads only the summaries list, the PiP flag and the modifier. The online
        // data and the delete and favorite callbacks go unused here.
        NibpHistoryChart(
            nibpList = chartMode.measurementSummaries,
            isInPiPMode = isInPiPMode,
            modifier = modifier
        )
    }
}
