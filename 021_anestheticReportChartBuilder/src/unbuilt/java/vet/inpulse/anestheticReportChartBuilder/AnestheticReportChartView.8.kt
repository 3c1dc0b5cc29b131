/*
 * Draws the drug lanes of an anesthetic report chart inside a koalaplot XY graph, and adds small
 * helpers that return the current value of Compose State objects. The lane function walks the
 * processed infusion list by index. Infusions with no end time get a label at their start. Those
 * with an end time get a shaded area and an amount label centred over them. Each shaded area
 * records its placed pixel height so that a lane height can be worked out and passed to its hover
 * symbol.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Dp
import io.github.koalaplot.core.line.AreaBaseline
import io.github.koalaplot.core.line.AreaPlot
import io.github.koalaplot.core.style.AreaStyle
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.TimedValue

/**
 * Shows the bolus amount text exactly as stored, in the drug-amount style. Only the V1 variant is
 * handled, and no units or formatting are added here.
 */
@Composable
private fun bolusAmountLabel(
    bolus: AnestheticReportDrugInfusion,
    config: AnestheticReportChartConfig,
) {
    when (bolus) {
        is AnestheticReportDrugInfusion.V1 -> {
            Text(
                text = bolus.amount,
                style = config.typography.drugAmount,
            )
        }
    }
}

// One lane per drug: continuous infusions get a label at their start, boluses get a shaded
// area over their duration plus an amount label centred above it.
@Composable
private fun XYGraphScope<Long, Float>.drugInfusionsGraphContent(
    processedDrugInfusions: State<List<Pair<*, List<AnestheticReportDrugInfusion>>>>,
    annotationYOffset: Float,
    config: AnestheticReportChartConfig,
    ySize: State<Int>,
) {
    // The list index i is the lane number. Lane i spans y from i to i+1, so the y axis must cover
    // at least as many units as there are entries.
    processedDrugInfusions.value.forEachIndexed { i, drugInfusion ->
        val (_, drugInfusions) = drugInfusion
        // A null finalTime marks an infusion with no end, which gets only a start label. The bolus
        // filter below tests the opposite condition, so no infusion lands in both lists.
        val continuous = drugInfusions.filter {
            when (it) {
                is AnestheticReportDrugInfusion.V1 -> it.finalTime == null
            }
        }
        continuous.forEach { di ->
            when (di) {
                is AnestheticReportDrugInfusion.V1 -> {
                    // Anchored at its bottom-left, so the label extends right and up from the
                    // start time, at height i plus annotationYOffset.
                    XYAnnotation(
                        Point(di.initialTime, i + annotationYOffset),
                        anchorPoint = AnchorPoint.BottomLeft,
                    ) {
                        drugInfusionLabel(config = config, continuous = di)
                    }
                }
            }
        }

        val bolus = drugInfusions.filter {
            when (it) {
                is AnestheticReportDrugInfusion.V1 -> it.finalTime != null
            }
        }
        bolus.forEach { di ->
            when (di) {
                is AnestheticReportDrugInfusion.V1 -> {
                    // Pixel height of this area plot, written by onPlaced after layout. It starts
                    // at 0, so laneHeight stays 0 until the first placement.
                    val plotHeight = remember { mutableStateOf(0) }
                    // Uses integer division of the plot height by ySize. For example, a 601 px
                    // plot with ySize 4 gives 150 px per lane. The remembered lambda is keyed on
                    // ySize.
                    val laneHeight = derivedStateOf(
                        remember(ySize) {
                            {
                                val plotHeightValue = plotHeight.value
                                plotHeightValue / ySize.value
                            }
                        }
                    )

                    // Fills from baseline i up to i+1 between the start and end times, covering
                    // the whole lane for the bolus duration at 0.3 alpha with a solid edge line.
                    // finalTime is non-null here because of the filter above.
                    AreaPlot(
                        listOf(
                            Point(di.initialTime, i + 1f),
                            Point(di.finalTime!!, i + 1f),
                        ),
                        AreaBaseline.ConstantLine(i.toFloat()),
                        AreaStyle(
                            brush = SolidColor(config.colors.continuousDrugInfusion),
                            alpha = 0.3f,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .onPlaced { plotHeight.value = it.size.height },
                        lineStyle = LineStyle(brush = SolidColor(config.colors.continuousDrugInfusion)),
                        symbol = { point ->
                            drugInfusionHover(
                                config = config,
                                laneHeight = laneHeight,
                                hoverable = this,
                                point = point,
                            )
                        },
                    )

                    // Centre of the bolus in Long time units: start 1000 and end 3000 give 1000 +
                    // 2000/2 = 2000. An odd duration loses its remainder to integer division.
                    XYAnnotation(
                        Point(
                            (di.initialTime) + ((di.finalTime!! - di.initialTime) / 2),
                            i + annotationYOffset,
                        ),
                        anchorPoint = AnchorPoint.BottomCenter,
                    ) {
                        bolusAmountLabel(bolus = di, config = config)
                    }
                }
            }
        }
    }
}

/**
 * Returns the current list, so a composable calling this reads the State as if it read it
 * directly.
 */
private fun extraValuesOf(
    extraValues: State<List<Pair<ExtraValueType, List<TimedValue<Float>>>>>,
): List<Pair<ExtraValueType, List<TimedValue<Float>>>> = extraValues.value

private fun ySizeOfExtraValues(ySize: State<Int>): Int = ySize.value

/**
 * Returns the range currently held in the State.
 */
private fun yRangeOf(yRange: State<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> =
    yRange.value

/**
 * Returns the number inside the Dp in dp units, not pixels; for example, 240.dp gives 240f.
 */
private fun graphHeightOf(graphHeight: State<Dp>): Float = graphHeight.value.value
