/*
 * Draws a lane chart of drug infusions against a time axis with KoalaPlot's XYGraph. The map of
 * drug name to infusions is split into lanes, giving each drug up to one lane for finished
 * infusions and one for unfinished ones. That single lane list sets the y range, the graph height,
 * the y-axis labels and the plotted content. Each lane sits at the integer y value equal to its
 * list index, so label lookup, shaded bands and event rendering all depend on the same order.
 * Bands are drawn before events so that events appear on top.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEach
import androidx.compose.ui.util.fastForEachIndexed
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion

/**
 * One lane: the drug name paired with the infusions plotted in that lane.
 */
private typealias AnestheticReportDrugInfusionLaneDetails =
    Pair<String, List<AnestheticReportDrugInfusion>>

/**
 * Renders one lane per non-empty group of a drug's infusions, sized to lane count times the
 * configured lane height.
 */
@Composable
private fun AnestheticReportDrugInfusionsChartView(
    xAxisData: TimeAxisData,
    drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>,
    config: AnestheticReportChartConfig
) {
    // Use State to ensure recomposition when drugInfusions changes
    val processedDrugInfusions by remember(drugInfusions) {
        // Recomputed only when a new drugInfusions map is passed, because remember is keyed on it.
        derivedStateOf {
            // Entries are reversed before flattening, so the last map entry becomes lane 0 at the
            // bottom. For example, {A: [finished, running], B: [running]} becomes lanes [B
            // running], [A finished], [A running] at y 0, 1, 2.
            drugInfusions
                .toList()
                .reversed()
                .flatMap { (name, infusions) ->
                    buildList {
                        // Finished infusions (finalTime set) form the first lane for this drug.
                        // The lane is added only if non-empty.
                        infusions
                            .filter {
                                when (it) {
                                    is AnestheticReportDrugInfusion.V1 -> (it.finalTime != null)
                                }
                            }
                            .takeIf { it.isNotEmpty() }
                            ?.let { add(name to it) }
                        // Unfinished infusions (finalTime null) form a second lane under the same
                        // name, so one drug name can label two lanes.
                        infusions
                            .filter {
                                when (it) {
                                    is AnestheticReportDrugInfusion.V1 -> (it.finalTime == null)
                                }
                            }
                            .takeIf { it.isNotEmpty() }
                            ?.let { add(name to it) }
                    }
                }
        }
    }
    // Calculate drugNames from processed data to ensure they match the rendered lanes
    val drugNames by derivedStateOf { processedDrugInfusions.map { it.first }.distinct() }
    // Rebuilt only when xAxisData changes, using its range and tick.
    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(
            timeRange = xAxisData.range,
            tick = xAxisData.tick
        )
    }
    val ySize by derivedStateOf {
        // Lane count, which equals the flattened list size and not the number of drugs.
        processedDrugInfusions.size
    }
    // With no lanes the range is kept at 0..1 so the axis never gets a zero-length span.
    val yRange by derivedStateOf { 0f..ySize.coerceAtLeast(1).toFloat() }
    val yAxisModel = rememberFloatLinearAxisModel(
        yRange,
        minimumMajorTickIncrement = 1f,
        minimumMajorTickSpacing = 10.dp,
        minorTickCount = 0
    )
    // Calculate height: use laneHeight * ySize, and pass it explicitly to XYGraph
    // This ensures the height changes when ySize changes
    val graphHeight by derivedStateOf {
        (ySize * config.dimensions.drugInfusionLaneHeight.value).dp
    }
    // Each lane's shaded band runs from index - 0.2 to index + 0.2, covering 40% of one lane unit
    // around its centre line.
    val annotationYOffset = 0.2f
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier
            .fillMaxWidth()
            .height(graphHeight),
        xAxisLabels = { },
        xAxisTitle = { },
        yAxisLabels = { yAxisLabel ->
            Box(
                contentAlignment = Alignment.CenterStart,
                modifier = Modifier.fillMaxHeight()
            ) {
                // Converts the tick value to a lane index, truncating and clamping negatives to 0.
                // The top tick (equal to ySize) finds no lane, so getOrNull returns null and
                // nothing is drawn for it.
                val value = yAxisLabel.toInt().coerceAtLeast(0)
                val laneDetails = processedDrugInfusions.getOrNull(value)
                laneDetails?.let { (name: String, _: List<AnestheticReportDrugInfusion>) ->
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                when (value.mod(2)) {
                                    // Lanes alternate background by index parity: even lanes use
                                    // alternateLaneBackground and odd lanes use
                                    // primaryLaneBackground.
                                    0 -> config.colors.alternateLaneBackground
                                    else -> config.colors.primaryLaneBackground
                                }
                            )
                            .matchParentSize()
                    )
                    // The label is the drug name only. A drug's finished and unfinished lanes
                    // therefore show the same text.
                    AppText(
                        text = name,
                        variant = AppTextVariant.LabelTiny,
                    )
                }
            }
        },
        yAxisTitle = { },
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)
        )
    ) {
        // Band pass: one full-width annotation per lane, spanning the whole x axis via the
        // infinite bounds.
        processedDrugInfusions.fastForEachIndexed { index, laneDetails ->
            AreaAnnotation(
                x1 = -INFINITE,
                x2 = INFINITE,
                y1 = index - annotationYOffset,
                y2 = index + annotationYOffset,
                content = {
                    when (laneDetails.first to true) {
                        // This branch matches only when the lane contains at least one Bolus
                        // event. Otherwise no branch draws anything and the band stays empty.
                        laneDetails.first to laneDetails.second.any {
                            when (it) {
                                is AnestheticReportDrugInfusion.V1 -> it is AnestheticReportDrugInfusion.V1.Bolus
                            }
                        } -> Box(
                            contentAlignment = Alignment.CenterStart,
                            modifier = Modifier
                                .clipToBounds()
                                .background(config.colors.drugInfusionBodyColor)
                                .fillMaxSize()
                        ) {
                            // The text autosizes step by step and ellipsizes on a single line so
                            // it fits the band's height.
                            AppText(
                                text = "${laneDetails.first}: Bolus",
                                variant = AppTextVariant.BodySmall,
                                color = config.colors.drugInfusionTextColor,
                                modifier = Modifier.padding(horizontal = 2.dp),
                                autoSize = TextAutoSize.StepBased(),
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        laneDetails.first to false -> {}
                        else -> {}
                    }
                }
            )
        }
        // Draw actual events on top
        processedDrugInfusions.fastForEachIndexed { index, laneDetails ->
            laneDetails.second.fastForEach {
                // Second pass: every event in a lane is drawn at that lane's index as its y value,
                // after the bands so it overlays them.
                when (it) {
                    is AnestheticReportDrugInfusion.V1 -> {
                        DrugInfusionEventRenderer(
                            event = it,
                            y = index.toFloat(),
                            config = config
                        )
                    }
                }
            }
        }
    }
}
