/*
 * Draws a drug-infusion chart as horizontal lanes over a time axis. The per-drug infusion map is
 * first turned into a list of lanes. The lane count then sets the y range and the chart height.
 * Y-axis labels name each drug once. Each infusion is drawn as a text annotation at its start
 * time, raised slightly within its lane. Labels and annotations read the same lane list, so a
 * lane's index is its y position.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion

@Composable
private fun AnestheticReportDrugInfusionsChartView(
    xAxisData: TimeAxisData,
    drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>,
    config: AnestheticReportChartConfig,
) {
    // Each drug gets up to two lanes: one for the infusions with a final time, one for those without.
    val processedDrugInfusions by remember(drugInfusions) {
        // The lane list is rebuilt only when a different drugInfusions map is passed in, because
        // remember is keyed on it.
        derivedStateOf {
            buildList {
                // Reversing the entries gives the first map entry the highest lane index, the
                // opposite order to the map's iteration order.
                drugInfusions.toList().reversed().forEach { (drugName, infusions) ->
                    val bolus = infusions.filter {
                        when (it) {
                            is AnestheticReportDrugInfusion.V1 -> it.finalTime != null
                        }
                    }
                    // Empty groups add no lane. For example, drugs A (two with final time, one
                    // without) and B (one without) give three lanes: B, A, A.
                    if (bolus.isNotEmpty()) {
                        add(drugName to bolus)
                    }
                    val continuous = infusions.filter {
                        when (it) {
                            is AnestheticReportDrugInfusion.V1 -> it.finalTime == null
                        }
                    }
                    if (continuous.isNotEmpty()) {
                        add(drugName to continuous)
                    }
                }
            }
        }
    }

    // Because a drug can occupy two lanes, the distinct names can be fewer than the lanes.
    val drugNames by derivedStateOf { processedDrugInfusions.map { it.first }.distinct() }

    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(xAxisData.range, tick = xAxisData.tick)
    }

    // The lane count drives the y range, the chart height and the label bounds.
    val ySize by derivedStateOf { processedDrugInfusions.size }

    // With no lanes, the range becomes 0..1 instead of an empty 0..0.
    val yRange by derivedStateOf { 0f..ySize.coerceAtLeast(1).toFloat() }

    val yAxisModel = rememberFloatLinearAxisModel(
        range = yRange,
        minimumMajorTickIncrement = 1f,
        minimumMajorTickSpacing = 10.dp,
        minorTickCount = 0,
    )

    // Three lanes at 20.dp each give a 60.dp chart; with no lanes the height is zero even though
    // the range is 0..1.
    val graphHeight by derivedStateOf { config.dimensions.drugInfusionLaneHeight * ySize }

    // With the BottomLeft anchor, a label's bottom sits 0.2 of a lane above the lane's grid line.
    // This keeps the text between two lines rather than on one.
    val annotationYOffset = 0.2f

    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier
            .fillMaxWidth()
            .height(graphHeight),
        xAxisLabels = { },
        xAxisTitle = { },
        yAxisLabels = { value ->
            val lane = value.toInt()
            if (lane in 0 until ySize) {
                // Ticks fall on whole numbers, so the top tick at ySize lies outside 0 until ySize
                // and gets no label.
                val drugName = processedDrugInfusions[lane].first
                // A drug can take two lanes; it is named only on its first one.
                if (drugNames.contains(drugName) &&
                    processedDrugInfusions.indexOfFirst { it.first == drugName } == lane
                ) {
                    BasicText(
                        text = drugName,
                        modifier = Modifier.height(config.dimensions.drugInfusionLaneHeight),
                    )
                }
            }
        },
        yAxisTitle = { },
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        // Only the start time positions an infusion. A final time affects which lane it goes in,
        // not its x position.
        processedDrugInfusions.forEachIndexed { lane, (drugName, infusions) ->
            val y = lane.coerceAtMost(ySize - 1) + annotationYOffset
            infusions.forEach { infusion ->
                when (infusion) {
                    is AnestheticReportDrugInfusion.V1 -> XYAnnotation(
                        location = Point(infusion.initialTime, y),
                        anchorPoint = AnchorPoint.BottomLeft,
                    ) {
                        // Each annotation shows the drug name, so a lane repeats the name once per
                        // infusion.
                        BasicText(
                            text = drugName,
                            modifier = Modifier.height(config.dimensions.drugInfusionLaneHeight),
                        )
                    }
                }
            }
        }
    }
}
