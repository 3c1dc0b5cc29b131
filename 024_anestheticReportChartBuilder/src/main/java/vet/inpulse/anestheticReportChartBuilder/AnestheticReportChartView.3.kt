package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import vet.inpulse.core.models.report.anesthetic_record.TimedValue

@Composable
private fun AnestheticReportExtraValuesChartView(
    xAxisData: TimeAxisData,
    temperatures1: List<TimedValue<Float>>,
    temperatures2: List<TimedValue<Float>>,
    etco2: List<TimedValue<Float>>,
    respRate: List<TimedValue<Float>>,
    config: AnestheticReportChartConfig,
) {
    // all display data lists
    val extraValues by remember(
        temperatures1,
        temperatures2,
        etco2,
        respRate,
    ) {
        // Recomputed only when one of the four list references changes; an empty list leaves no
        // gap in the lanes.
        derivedStateOf {
            buildList {
                // The order sets each list's index in extraValues, and the labels and plot both
                // read lanes by that index, so the same order must hold in both.
                if (respRate.isNotEmpty()) add(ExtraValueType.RESP_RATE to respRate)
                if (etco2.isNotEmpty()) add(ExtraValueType.ETCO2 to etco2)
                if (temperatures2.isNotEmpty()) add(ExtraValueType.TEMP_2 to temperatures2)
                if (temperatures1.isNotEmpty()) add(ExtraValueType.TEMP_1 to temperatures1)
            }
        }
    }

    // x axis
    val xAxisModel = remember(xAxisData) {
        // Rebuilt only when xAxisData changes, so the axis stays put across recompositions from
        // the value lists.
        KoalaTimeAxisModel(
            range = xAxisData.range,
            majorTickInterval = xAxisData.tick,
        )
    }

    // y axis: one lane per non-empty value list, at least one lane
    val ySize by derivedStateOf { extraValues.size }
    // The range never collapses to 0..0: with no lists it is 0f..1f, with three lists 0f..3f,
    // giving one unit per lane.
    val yRange by derivedStateOf { 0f..ySize.coerceAtLeast(1).toFloat() }
    // A minimum tick increment of 1 keeps one major grid line per lane boundary.
    val yAxisModel = rememberFloatLinearAxisModel(
        range = yRange,
        minimumMajorTickIncrement = 1f,
        minimumMajorTickSpacing = 10.dp,
        minorTickCount = 0,
    )

    // graph modifier
    val graphHeight by derivedStateOf { config.dimensions.extraValueLaneHeight * ySize }
    val graphModifier = Modifier
        .fillMaxWidth()
        .height(graphHeight)

    // Koala Plot chart
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = graphModifier,
        xAxisLabels = { },
        xAxisTitle = { },
        yAxisLabels = { extraValueContent(config, ySize, extraValues, it) },
        yAxisTitle = { },
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(3f, 3f),
                0f
            )
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        extraValuePlot(extraValues, config, this)
    }
}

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
    // Legends wrap onto more rows when they don't fit the width, centred with 8.dp between items
    // and 4.dp between rows.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        legendsContent(
            showNIBP = showNIBP,
            showHR = showHR,
            showSPO2 = showSPO2,
            showTemperature = showTemperature,
            showEtco2 = showEtco2,
            showRespRate = showRespRate,
            showDrugInfusions = showDrugInfusions,
            drugNames = drugNames,
            config = config,
        )
    }
}
