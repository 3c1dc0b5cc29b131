/*
 * Builds the chart for the NIBP acquisition screen from the selected NibpChartMode. Online mode
 * gets a Waveform styled from the given color, label and chart settings, while history and review
 * modes wrap Compose views in ComposeChart. The caller supplies every callback, so this code keeps
 * no state of its own, and each call builds a new chart object.
 */
package vet.inpulse.app.acquisition.nibp.utils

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
 * modifier is applied only to the Compose-based history and review views, onlineData is read only
 * in online mode, and cursorSize defaults to 40.
 */
fun createNibpSelectedChartView(
    modifier: Modifier,
    chartMode: NibpChartMode,
    chartConfig: ChartSettingsData,
    onlineData: WaveformData.Dynamic,
    isPerformingNibpProcedure: Boolean,
    nibpLabel: String,
    color: Color,
    isFavoriteEnabled: Boolean,
    isInPiPMode: Boolean,
    onDeleteMeasurement: (Uuid) -> Unit,
    onFavoriteMeasurement: (Uuid) -> Unit,
    onOpenOnlineChartRequest: () -> Unit,
    onOpenHistoryChartRequest: () -> Unit,
    cursorSize: Int = 40
): KrafiksChart {
    return when (chartMode) {
        NibpChartMode.Online -> Waveform(
            data = onlineData.data
        ).apply {
            this.cursorSize = cursorSize
            // The min and max colors are the same, so the waveform is drawn in one solid color.
            this.colorMin = color.toFloat4()
            this.colorMax = color.toFloat4()
            // The label reuses colorMax, so this assignment must come after colorMax is set.
            this.label = WaveformLabel(
                text = nibpLabel,
                color = colorMax
            )
            this.thickness = chartConfig.chartThickness.value
            this.clipBounds = true
        }

        is NibpChartMode.History -> ComposeChart {
            NibpHistoryChart(
                modifier = modifier,
                isInPiPMode = isInPiPMode,
                measurementSummaries = chartMode.measurementSummaries
            )
        }

        is NibpChartMode.Review -> ComposeChart {
            ReviewNibpMeasurementChartView(
                modifier = modifier,
                isPerformingNibpProcedure = isPerformingNibpProcedure,
                isFavoriteEnabled = isFavoriteEnabled,
                isInPiPMode = isInPiPMode,
                measurement = chartMode.measurement,
                onDeleteMeasurement = onDeleteMeasurement,
                onFavoriteMeasurement = onFavoriteMeasurement,
                onOpenOnlineChartRequest = onOpenOnlineChartRequest,
                // While a procedure is running, leaving the review goes back to the online chart
                onOpenHistoryChartRequest = {
                    if (isPerformingNibpProcedure) {
                        onOpenOnlineChartRequest()
                    } else {
                        onOpenHistoryChartRequest()
                    }
                }
            )
        }
    }
}
