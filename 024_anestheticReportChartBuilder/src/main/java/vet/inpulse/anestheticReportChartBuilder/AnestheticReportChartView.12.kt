package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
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

// Legend row of the anesthetic report chart: one entry per visible series, plus one per infused drug.
@OptIn(ExperimentalLayoutApi::class)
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
    config: AnestheticReportChartConfig,
) {
    // Local helper that keeps every entry as icon, a 4.dp gap, then the title in the configured
    // text colour, centred on one line.
    @Composable
    fun item(icon: @Composable () -> Unit, title: String) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(Modifier.width(4.dp))
            BasicText(title, style = TextStyle(color = config.textColor))
        }
    }

    // Entries appear in this fixed order whatever order the flags are passed in, and FlowRow wraps
    // them onto new lines when the width runs out.
    FlowRow {
        if (showHR) {
            item(
                icon = {
                    HrvSymbol(CircleShape, Color(config.hrColor), 8.dp)
                },
                title = stringResource(Res.string.hr),
            )
        }
        if (showSPO2) {
            item(
                icon = {
                    Spo2ChartIndicatorView(
                        value = "",
                        symbolShape = CircleShape,
                        symbolSize = 8.dp,
                        color = Color(config.spO2Color),
                        textStyle = TextStyle(color = config.textColor),
                    )
                },
                title = stringResource(Res.string.spo2),
            )
        }
        // One flag adds three entries at once.
        if (showNIBP) {
            item(
                icon = {
                    NibpSystolicSymbol(CircleShape, Color(config.nibpSystoleColor), 8.dp)
                },
                title = stringResource(Res.string.systolic_p),
            )
            // Same systolic colour and title as the entry above; only the rectangle shape tells
            // the two entries apart in the legend.
            item(
                icon = {
                    NibpSystolicSymbol(RectangleShape, Color(config.nibpSystoleColor), 8.dp)
                },
                title = stringResource(Res.string.systolic_p),
            )
            item(
                icon = {
                    NibpDiastolicSymbol(CircleShape, Color(config.nibpDiastoleColor), 8.dp)
                },
                title = stringResource(Res.string.diastolic_p),
            )
        }
        if (showTemperature) {
            item(
                icon = {
                    Box(Modifier.size(8.dp).background(Color(config.temperatureColor), CircleShape))
                },
                title = config.temperatureLegendLabel ?: stringResource(Res.string.temperature),
            )
        }
        if (showEtco2) {
            item(
                icon = {
                    Box(Modifier.size(8.dp).background(Color(config.etCo2Color), CircleShape))
                },
                title = stringResource(Res.string.etco2),
            )
        }
        if (showRespRate) {
            item(
                icon = {
                    Box(Modifier.size(8.dp).background(Color(config.respRateColor), CircleShape))
                },
                title = stringResource(Res.string.respiration_rate),
            )
        }
        if (showDrugInfusions) {
            // Drug colours are chosen by position in drugNames, so the order of this list must
            // match the order used when the infusion series are drawn, or legend colours will not
            // match their lines.
            drugNames.forEachIndexed { index, drugName ->
                item(
                    icon = {
                        val drugColor = config.drugColor?.invoke(index)?.let { Color(it) } ?: config.textColor
                        Box(Modifier.size(8.dp).background(drugColor, CircleShape))
                    },
                    title = drugName,
                )
            }
        }
    }
}
