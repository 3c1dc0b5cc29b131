/*
 * Builds the chart legend as a wrapping row of entries, each an icon paired with a label. Every
 * vital-sign flag adds its own entries independently, and drug infusion entries come last, one per
 * drug name. Entries appear in the order of the blocks below: HR, SpO2, NIBP, temperature, EtCO2,
 * respiration rate, then drugs. The config object supplies spacing, icons, colors and typography,
 * and legendItem receives the config, an icon lambda and a label string.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.anestheticReportChartBuilder.generated.resources.Res
import vet.inpulse.anestheticReportChartBuilder.generated.resources.diastolic_p
import vet.inpulse.anestheticReportChartBuilder.generated.resources.etco2
import vet.inpulse.anestheticReportChartBuilder.generated.resources.hr
import vet.inpulse.anestheticReportChartBuilder.generated.resources.respiration_rate
import vet.inpulse.anestheticReportChartBuilder.generated.resources.spo2
import vet.inpulse.anestheticReportChartBuilder.generated.resources.systolic_p
import vet.inpulse.anestheticReportChartBuilder.generated.resources.temperature
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent

/**
 * With every flag false, the FlowRow is still emitted but holds no entries.
 */
@Composable
internal fun AnestheticReportLegendsView(
    showNIBP: Boolean,
    showHR: Boolean,
    showSPO2: Boolean,
    showTemperature: Boolean,
    showEtco2: Boolean,
    showRespRate: Boolean,
    showDrugInfusions: Boolean,
    drugNames: List<String>,
    config: AnestheticReportChartConfig
) {
    // FlowRow moves entries to a new line when the available width runs out, so the legend can
    // span several lines on narrow layouts.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(config.dimensions.legendSpacerHorizontal),
        verticalArrangement = Arrangement.Center
    ) {
        if (showHR) {
            // The icon is passed as a composable lambda, so legendItem decides where the icon is
            // placed next to the label text.
            legendItem(config, {
                HrLegendIcon(config)
            }, stringResource(Res.string.hr))
        }

        if (showSPO2) {
            legendItem(config, {
                Spo2LegendIcon(config)
            }, stringResource(Res.string.spo2))
        }

        // NIBP adds three entries. The first two both use the systolic_p label and differ only by
        // their icon, SystolicLegendIcon versus SystolicAltLegendIcon.
        if (showNIBP) {
            legendItem(config, {
                SystolicLegendIcon(config)
            }, stringResource(Res.string.systolic_p))
            legendItem(config, {
                SystolicAltLegendIcon(config)
            }, stringResource(Res.string.systolic_p))
            legendItem(config, {
                DiastolicLegendIcon(config)
            }, stringResource(Res.string.diastolic_p))
        }

        if (showTemperature) {
            legendItem(config, {
                TemperatureLegendIcon(config)
            }, stringResource(Res.string.temperature))
        }

        if (showEtco2) {
            legendItem(config, {
                Etco2LegendIcon(config)
            }, stringResource(Res.string.etco2))
        }

        if (showRespRate) {
            legendItem(config, {
                RespRateLegendIcon(config)
            }, stringResource(Res.string.respiration_rate))
        }

        // If drugNames is empty, this flag adds nothing.
        if (showDrugInfusions) {
            // Each drug gets the infusion icon followed by its 1-based position in the list.
            drugNames.forEachIndexed { index, s ->
                legendItem(config, {
                    // Bottom alignment lines up the index number with the bottom edge of the
                    // infusion icon instead of centering it.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        config.icons.drugInfusion(
                            config.dimensions.drugInfusionIconSize,
                            config.colors.drugInfusion
                        )
                        // For drugNames ["A", "B"], index 0 shows "1" beside label "A" and index 1
                        // shows "2" beside label "B". The number uses the same drugInfusion color
                        // as the icon.
                        Text(
                            text = (index + 1).toString(),
                            color = config.colors.drugInfusion,
                            style = config.typography.drugInfusionIndicator
                        )
                    }
                }, s)
            }
        }
    }
}

// Reads the current list of unknown and custom monitor events from its state.
private fun unknownAndCustomEventsValue(unknownAndCustomEvents: State<List<AnestheticReportMonitorEvent>>):
        List<AnestheticReportMonitorEvent> = unknownAndCustomEvents.value
