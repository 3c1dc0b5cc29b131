/*
 * Renders the chart's legend from visibility flags and a shared AnestheticReportChartConfig. Each
 * flag gates one or more legend items. Each item gets an icon lambda drawn in a color taken from
 * the config, plus a localized title from the generated string resources. Drug-infusion items come
 * last, one per name, with line colors cycled from the config's infusion palette.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.anestheticReportChartBuilder.generated.resources.Res
import vet.inpulse.anestheticReportChartBuilder.generated.resources.diastolic_p
import vet.inpulse.anestheticReportChartBuilder.generated.resources.etco2
import vet.inpulse.anestheticReportChartBuilder.generated.resources.hr
import vet.inpulse.anestheticReportChartBuilder.generated.resources.respiration_rate
import vet.inpulse.anestheticReportChartBuilder.generated.resources.spo2
import vet.inpulse.anestheticReportChartBuilder.generated.resources.systolic_p
import vet.inpulse.anestheticReportChartBuilder.generated.resources.temperature

// Draws the legend of the anesthetic report chart as a wrapping row of items, one per enabled
// series and one per drug infusion.
@Composable
private fun AnestheticReportLegendsView(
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
    // FlowRow moves items to a new line when the width runs out. Items are centered horizontally
    // with 8dp between them, and rows sit 4dp apart.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The order of these blocks, not the parameter order, fixes the legend order: HR, SpO2,
        // NIBP, temperature, EtCO2, respiration rate, then drugs.
        if (showHR) {
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    HrIcon(config.hrColor)
                },
                title = stringResource(Res.string.hr)
            )
        }
        if (showSPO2) {
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    Spo2Icon(config.spo2Color)
                },
                title = stringResource(Res.string.spo2)
            )
        }
        // One flag adds three entries: systolic, a manual-measurement marker, and diastolic.
        if (showNIBP) {
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    NibpSystolicIcon(config.nibpSystolicColor)
                },
                title = stringResource(Res.string.systolic_p)
            )
            // Shares the systolic color and title with the entry above, so only the icon tells
            // manual readings apart.
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    ManualNibpIcon(config.nibpSystolicColor)
                },
                title = stringResource(Res.string.systolic_p)
            )
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    NibpDiastolicIcon(config.nibpDiastolicColor)
                },
                title = stringResource(Res.string.diastolic_p)
            )
        }
        if (showTemperature) {
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    TemperatureIcon(config.temperatureColor)
                },
                title = stringResource(Res.string.temperature)
            )
        }
        if (showEtco2) {
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    Etco2Icon(config.etco2Color)
                },
                title = stringResource(Res.string.etco2)
            )
        }
        // The color comes from respirationRateLineColor, unlike the other series, which use their
        // ...Color fields.
        if (showRespRate) {
            AnestheticReportLegendsViewItem(
                config = config,
                icon = {
                    RespirationRateIcon(config.respirationRateLineColor)
                },
                title = stringResource(Res.string.respiration_rate)
            )
        }

        // drugNames is ignored when this flag is false, and an empty list adds no items. Either
        // way the vital-sign entries above are unaffected.
        if (showDrugInfusions) {
            // The color is picked by index modulo the palette size, so colors repeat once drugs
            // outnumber palette entries. With 3 colors, drug index 4 gets palette entry 1. The
            // palette must be non-empty whenever drugNames is, because modulo by zero throws.
            drugNames.forEachIndexed { index, drugName ->
                AnestheticReportLegendsViewItem(
                    config = config,
                    icon = {
                        SelfDrawingLine(
                            modifier = Modifier.width(40.dp).height(12.dp),
                            lineColor = config.infusionDefaultColors[index % config.infusionDefaultColors.size]
                        )
                    },
                    title = drugName
                )
            }
        }

    }
}
