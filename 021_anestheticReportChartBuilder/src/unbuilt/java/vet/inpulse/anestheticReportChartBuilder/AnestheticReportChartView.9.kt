/*
 * Builds the chart's legend entries from a single AnestheticReportChartConfig. An item row places
 * any icon composable next to a title, and one helper per vital sign draws that sign's marker.
 * Every helper takes no arguments and reads its shape or icon, size and color from the config's
 * groups, so restyling happens in the config alone.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Legend section of the anesthetic report chart: one legend item builder and the
// small composables that draw each legend's symbol or icon.
@Composable
fun AnestheticReportLegendsView(
    config: AnestheticReportChartConfig
) {

    /*
        LEGENDS
     */
    @Composable
    fun item(icon: @Composable () -> Unit, title: String) {
        // The fixed legendHeight with vertical centering lines up icons of different sizes with
        // the title text, and 4.dp of spacing keeps each icon apart from its label.
        Row(
            modifier = Modifier.height(config.dimensions.legendHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            icon()
            Text(
                text = title,
                color = config.colors.legend,
                style = config.typography.legend
            )
        }
    }

    @Composable
    fun hrvLegendSymbol() {
        HrvSymbol(
            symbolShape = config.shapes.hrv,
            symbolSize = config.dimensions.hrvSymbolSize,
            color = config.colors.hrv
        )
    }

    @Composable
    fun spo2LegendIndicator() {
        // Reuses the chart's SpO2 indicator composable, passing the SpO2 shape, size, color and
        // text style from the config.
        Spo2ChartIndicatorView(
            value = "",
            symbolShape = config.shapes.spo2,
            symbolSize = config.dimensions.spo2SymbolSize,
            color = config.colors.spo2,
            textStyle = config.typography.spo2
        )
    }

    @Composable
    fun nibpSystolicLegendSymbol() {
        // Systolic and diastolic share one shape entry and one size entry, so they differ only in
        // which symbol composable draws them.
        NibpSystolicSymbol(
            shape = config.shapes.nibpSystolicAndDiastolic,
            size = config.dimensions.nibpSystolicAndDiastolicSymbolSize,
            color = config.colors.nibp
        )
    }

    @Composable
    fun nibpDiastolicLegendSymbol() {
        NibpDiastolicSymbol(
            shape = config.shapes.nibpSystolicAndDiastolic,
            size = config.dimensions.nibpSystolicAndDiastolicSymbolSize,
            color = config.colors.nibp
        )
    }

    // Icon lambdas take (size, color[, line width]) positionally
    @Composable
    fun nibpMeanLegendIcon() {
        // Uses colors.nibp like the systolic and diastolic symbols, so all three NIBP legend
        // markers share one color.
        config.icons.nibpMean(
            config.dimensions.nibpMeanIndicatorSize,
            config.colors.nibp,
            config.dimensions.nibpLineIndicatorWidth
        )
    }

    @Composable
    fun temperatureLegendIcon() {
        // The temperature, EtCO2 and respiratory-rate icons each read their own size entry from
        // dimensions.
        config.icons.temperature(
            config.dimensions.temperatureIconSize,
            config.colors.temperature
        )
    }

    @Composable
    fun etco2LegendIcon() {
        config.icons.etco2(
            config.dimensions.etco2IconSize,
            config.colors.etco2
        )
    }

    @Composable
    fun respRateLegendIcon() {
        config.icons.respRate(
            config.dimensions.respRateIconSize,
            config.colors.respRate
        )
    }

}
