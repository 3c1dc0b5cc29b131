/*
 * Unwraps Compose State holders into their current values and lays out one legend entry of the
 * anesthetic report chart. Each accessor returns State.value, so calling one inside a composable
 * subscribes that composable to the state, and it recomposes when the value changes. legendItem is
 * an extension on AnestheticReportChartConfig and takes its row height, text color and text style
 * from the config's dimensions, colors and typography.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult

// Small accessors that read chart state into plain values, and the composable
// that draws a single legend entry.

private fun nibpResults(nibpResults: State<List<ReportNibpResult>>) = nibpResults.value
/**
 * hrv holds a list of lists, so each inner list of timed values stays a separate group, and the
 * outer list is returned as it is.
 */
private fun hrv(hrv: State<List<List<TimedValue<Float>>>>) = hrv.value
private fun spo2(spo2: State<List<TimedValue<Float>>>) = spo2.value
private fun drugInfusions(drugInfusions: State<Map<String, List<AnestheticReportDrugInfusion>>>) = drugInfusions.value
private fun chartDrugNames(drugNames: State<List<String>>) = drugNames.value
private fun temperatures1(temperatures1: State<List<TimedValue<Float>>>) = temperatures1.value
private fun temperatures2(temperatures2: State<List<TimedValue<Float>>>) = temperatures2.value
private fun etco2(etco2: State<List<TimedValue<Float>>>) = etco2.value
private fun respRate(respRate: State<List<TimedValue<Float>>>) = respRate.value

/**
 * The show accessors return the current flag, so a caller that reads one during composition
 * redraws when that flag is toggled.
 */
private fun showNIBP(showNIBP: State<Boolean>) = showNIBP.value
private fun showHR(showHR: State<Boolean>) = showHR.value
private fun showSPO2(showSPO2: State<Boolean>) = showSPO2.value
private fun showTemperature(showTemperature: State<Boolean>) = showTemperature.value
private fun showEtco2(showEtco2: State<Boolean>) = showEtco2.value
private fun showRespRate(showRespRate: State<Boolean>) = showRespRate.value
private fun showDrugInfusions(showDrugInfusions: State<Boolean>) = showDrugInfusions.value
private fun showMonitorEvents(showMonitorEvents: State<Boolean>) = showMonitorEvents.value
private fun showResumeChart(showResumeChart: State<Boolean>) = showResumeChart.value
private fun showExtraValues(showExtraValues: State<Boolean>) = showExtraValues.value
private fun showLegends(showLegends: State<Boolean>) = showLegends.value
/**
 * This accessor and the next three are internal, not private, so other files in the module can
 * read these states.
 */
internal fun unknownAndCustomEvents(unknownAndCustomEvents: State<List<AnestheticReportMonitorEvent>>) = unknownAndCustomEvents.value
internal fun processedDrugInfusions(processedDrugInfusions: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>) = processedDrugInfusions.value
internal fun infusionsDrugNames(drugNames: State<List<String>>) = drugNames.value
internal fun drugInfusionsYSize(ySize: State<Int>) = ySize.value
private fun drugInfusionsYRange(yRange: State<ClosedFloatingPointRange<Float>>) = yRange.value
/**
 * Reading the Dp's value gives a raw Float in dp units without the Dp wrapper, so a height of
 * 120.dp yields 120f.
 */
private fun drugInfusionsGraphHeight(graphHeight: State<Dp>) = graphHeight.value.value
internal fun extraValues(extraValues: State<List<Pair<ExtraValueType, List<TimedValue<Float>>>>>) = extraValues.value
internal fun extraValuesYSize(ySize: State<Int>) = ySize.value
private fun extraValuesYRange(yRange: State<ClosedFloatingPointRange<Float>>) = yRange.value
private fun extraValuesGraphHeight(graphHeight: State<Dp>) = graphHeight.value.value


@Composable
private fun AnestheticReportChartConfig.legendItem(
    icon: @Composable () -> Unit,
    title: String
) {
    // The row's height is fixed by dimensions.legendHeight, and the icon and title are centered
    // vertically with a 4.dp gap between them.
    Row(
        modifier = Modifier
            .height(dimensions.legendHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The icon is emitted first, so it sits to the left of the title in the row.
        icon()
        Text(
            text = title,
            color = colors.legend,
            style = typography.legend
        )
    }
}
