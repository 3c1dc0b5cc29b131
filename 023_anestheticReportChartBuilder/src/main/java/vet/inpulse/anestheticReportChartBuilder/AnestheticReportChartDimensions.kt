/*
 * Holds the Dp sizes for a chart's label column, height bounds, lanes, legend, and per-measurement
 * symbols, icons and indicator lines. default() supplies one preset set, and the data-class copy()
 * can change single values.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * resumeChartMinHeight and resumeChartMaxHeight form a height range, 200 to 400 dp in default(),
 * but the constructor does not check that min stays below max.
 */
data class AnestheticReportChartDimensions(
    val yLabelWidth: Dp,

    val resumeChartMinHeight: Dp,
    val resumeChartMaxHeight: Dp,

    val drugInfusionLaneHeight: Dp,
    val extraValueLaneHeight: Dp,
    val legendHeight: Dp,

    val monitorEventIconSize: Dp,
    val monitorEventLindeIndicatorWidth: Dp,

    val hrvSymbolSize: Dp,

    val nibpSystolicAndDiastolicSymbolSize: Dp,
    val nibpLineIndicatorWidth: Dp,
    val nibpMeanIndicatorSize: Dp,

    val spo2SymbolSize: Dp,

    val drugInfusionIconSize: Dp,
    val temperatureIconSize: Dp,
    val etco2IconSize: Dp,
    val respRateIconSize: Dp,
) {
    companion object {
        @Composable
        fun default() = AnestheticReportChartDimensions(
            yLabelWidth = 34.dp,

            resumeChartMinHeight = 200.dp,
            resumeChartMaxHeight = 400.dp,

            drugInfusionLaneHeight = 30.dp,
            extraValueLaneHeight = 30.dp,
            legendHeight = 24.dp,

            monitorEventIconSize = 18.dp,
            monitorEventLindeIndicatorWidth = 2.dp,

            hrvSymbolSize = 8.dp,

            nibpSystolicAndDiastolicSymbolSize = 18.dp,
            nibpLineIndicatorWidth = 2.dp,
            nibpMeanIndicatorSize = 24.dp,

            spo2SymbolSize = 24.dp,

            drugInfusionIconSize = 18.dp,
            temperatureIconSize = 18.dp,
            etco2IconSize = 24.dp,
            respRateIconSize = 18.dp,
        )
    }
}
