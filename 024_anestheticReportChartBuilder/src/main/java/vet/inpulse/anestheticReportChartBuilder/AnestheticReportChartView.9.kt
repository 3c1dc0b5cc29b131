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
import io.github.koalaplot.core.line.AreaBaseline
import io.github.koalaplot.core.line.AreaPlot2
import io.github.koalaplot.core.style.AreaStyle
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.util.ExperimentalKoalaPlotApi
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.shared.utils.toString

@OptIn(ExperimentalKoalaPlotApi::class)
@Composable
private fun drugInfusionsContent(
    processedDrugInfusions: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>,
    ySize: State<Int>,
    config: AnestheticReportChartConfig,
    annotationYOffset: Float,
    xYGraphScope: XYGraphScope<Long, Float>,
) {
    // Each entry gets its own lane on the y axis. The list index sets the lane, so entry 0 spans y
    // 0 to 1 and entry 2 spans y 2 to 3. Reordering the list moves drugs between lanes.
    processedDrugInfusions.value.forEachIndexed { index, (_, values) ->
        // Infusions with a final time are continuous and drawn as an area over their duration
        values
            .filter {
                // The when has one branch, so it is exhaustive only while V1 is the sole variant.
                // A new variant must be added here and in every when below.
                when (it) {
                    is AnestheticReportDrugInfusion.V1 -> it.finalTime != null
                }
            }
            .forEach { continuous ->
                when (continuous) {
                    is AnestheticReportDrugInfusion.V1 -> {
                        // This remember runs inside a loop, so its slot depends on call order. If
                        // the number or order of infusions changes between compositions, the
                        // stored heights can attach to a different area.
                        val plotHeight = remember {
                            mutableStateOf(0)
                        }
                        // Integer division truncates. For example, a height of 250 px with ySize 3
                        // gives 83 px. A ySize of zero throws.
                        val laneHeight = derivedStateOf {
                            plotHeight.value / ySize.value
                        }

                        // The area fills from the baseline at index up to index + 1, so it covers
                        // exactly one lane between initialTime and finalTime.
                        xYGraphScope.AreaPlot2(
                            listOf(
                                Point(continuous.initialTime, index + 1f),
                                Point(continuous.finalTime!!, index + 1f),
                            ),
                            AreaBaseline.ConstantLine(index.toFloat()),
                            AreaStyle(
                                brush = SolidColor(config.colors.continuousDrugInfusion),
                                alpha = 0.3f,
                            ),
                            Modifier
                                .fillMaxWidth()
                                .onPlaced { coordinates -> updatePlotHeight(plotHeight, coordinates) },
                            LineStyle(
                                brush = SolidColor(config.colors.continuousDrugInfusion),
                            ),
                            { point ->
                                drugInfusionLaneLabel(
                                    config = config,
                                    laneHeight = laneHeight,
                                    point = point,
                                )
                            },
                        )

                        // Label centred over the middle of the infusion period
                        xYGraphScope.XYAnnotation(
                            Point(
                                continuous.initialTime + ((continuous.finalTime!! - continuous.initialTime) / 2),
                                index.toFloat() + annotationYOffset,
                            ),
                            AnchorPoint.BottomCenter,
                        ) {
                            // This is positioned at the midpoint of the period. For initialTime
                            // 1000 and finalTime 5000 the label sits at 3000, raised by
                            // annotationYOffset above the lane floor.
                            continuousInfusionAnnotation(
                                continuous = continuous,
                                config = config,
                            )
                        }
                    }
                }
            }

        // Infusions without a final time are boluses, shown only as a label at their start
        values
            .filter {
                when (it) {
                    is AnestheticReportDrugInfusion.V1 -> it.finalTime == null
                }
            }
            .forEach { bolus ->
                when (bolus) {
                    is AnestheticReportDrugInfusion.V1 -> {
                        // Anchoring at the bottom left makes the label start at the bolus time
                        // rather than centring on it.
                        xYGraphScope.XYAnnotation(
                            Point(
                                bolus.initialTime,
                                index.toFloat() + annotationYOffset,
                            ),
                            AnchorPoint.BottomLeft,
                        ) {
                            bolusInfusionAnnotation(
                                config = config,
                                bolus = bolus,
                            )
                        }
                    }
                }
            }
    }
}

/**
 * The value is shown with one decimal place, so 12.34 is displayed as "12.3".
 */
@Composable
private fun extraValueText(it: TimedValue<Float>, config: AnestheticReportChartConfig) {
    Text(
        text = it.value.toString(1),
        style = config.typography.extraValue,
    )
}
