package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One legend entry: the icon and its title share a row fixed to the configured legend height and
 * are centred vertically, so entries with differently sized icons still line up.
 */
@Composable
private fun legendItem(config: AnestheticReportChartConfig, icon: @Composable () -> Unit, title: String) {
    Row(
        modifier = Modifier
            .height(config.dimensions.legendHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        icon()
        Text(
            text = title,
            color = config.colors.legend,
            style = config.typography.legend
        )
    }
}

/**
 * Passing an empty value makes the SpO2 indicator draw only its symbol, so the legend shows the
 * same circle as the chart without a reading inside it.
 */
private val legendSpo2: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    // void sample to render circle without any value
    Spo2ChartIndicatorView(
        value = "",
        symbolShape = config.shapes.spo2,
        symbolSize = config.dimensions.spo2SymbolSize,
        color = config.colors.spo2,
        textStyle = config.typography.spo2
    )
}

private val legendHrv: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    HrvSymbol(
        symbolShape = config.shapes.hrv,
        color = config.colors.hrv,
        symbolSize = config.dimensions.hrvSymbolSize
    )
}

/**
 * Systolic and diastolic legends share one shape and size setting and differ only by symbol, so
 * changing that shared setting alters both entries together.
 */
private val legendNibpSystolic: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    NibpSystolicSymbol(
        shape = config.shapes.nibpSystolicAndDiastolic,
        color = config.colors.nibp,
        size = config.dimensions.nibpSystolicAndDiastolicSymbolSize
    )
}

private val legendNibpDiastolic: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    NibpDiastolicSymbol(
        shape = config.shapes.nibpSystolicAndDiastolic,
        color = config.colors.nibp,
        size = config.dimensions.nibpSystolicAndDiastolicSymbolSize
    )
}

/**
 * Unlike the other icons, the mean pressure icon also takes a line width, matching the line
 * indicator drawn for NIBP mean.
 */
private val legendNibpMean: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.nibpMean(
        config.dimensions.nibpMeanIndicatorSize,
        config.colors.nibp,
        config.dimensions.nibpLineIndicatorWidth
    )
}

private val legendTemperature: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.temperature(config.dimensions.temperatureIconSize, config.colors.temperature)
}

private val legendEtco2: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.etco2(config.dimensions.etco2IconSize, config.colors.etco2)
}

private val legendRespRate: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.respRate(config.dimensions.respRateIconSize, config.colors.respRate)
}
