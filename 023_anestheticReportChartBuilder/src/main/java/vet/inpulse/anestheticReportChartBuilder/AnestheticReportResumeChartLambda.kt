/*
 * Draws the content layer of an anesthetic report summary chart inside an XY graph scope whose x
 * axis is time as Long and whose y axis is Float. Monitor events become full-height vertical bars,
 * heart-rate segments become separate line series, each blood-pressure result becomes a vertical
 * indicator with three markers, and SpO2 readings become one continuous line. Colors, dimensions
 * and animation all come from the shared chart config, and the event-list State is only passed
 * through to each bar composable.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer

import io.github.koalaplot.core.bar.DefaultBarPosition
import io.github.koalaplot.core.bar.DefaultVerticalBarPlotEntry
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.line.LinePlot2
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.util.ExperimentalKoalaPlotApi
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope

import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult

@OptIn(
    ExperimentalKoalaPlotApi::class)
/**
 * Being a composable function type, an instance can be handed directly to a graph as its content
 * lambda.
 */
class AnestheticReportResumeChartLambda(
        private val monitorEvents: List<AnestheticReportMonitorEvent>,
        private val config: AnestheticReportChartConfig,
        private val hrv: List<List<TimedValue<Float>>>,
        private val nibpResults: List<ReportNibpResult>,
        private val spo2: List<TimedValue<Float>>,
        private val yAxisData: FloatAxisData,
        private val unknownAndCustomEvents: State<List<AnestheticReportMonitorEvent>>,
) : @Composable (XYGraphScope<Long, Float>) -> Unit {
    @Composable
    override fun invoke(scope: XYGraphScope<Long, Float>) = with(
            scope) {
        // Each bar runs from 0 to the top of the y-axis range at the event's measurement time, so
        // an event marks its whole time slot. With a range ending at 200, an event at time 5000
        // becomes a bar from 0 to 200.
        VerticalBarPlot(
                data = monitorEvents.map { event ->
                    when (event) {
                        is AnestheticReportMonitorEvent.V1 -> DefaultVerticalBarPlotEntry(
                                event.measurementTime, DefaultBarPosition(0f, yAxisData.range.endInclusive)
                        )
                    }
                },
                bar = { ResumeChartMonitorEventBar(monitorEvents, config, unknownAndCustomEvents, it) },
                animationSpec = config.defaultAnimation
        )


        // Each segment is drawn as its own series, so LinePlot2 does not join one segment
        // to the next; gaps between segments are kept.
        val hrvPoints: List<List<Point<Long, Float>>> = hrv.map { list ->
            list.map {
                // Each reading keeps its own timestamp as x and its value as y.
                Point(it.time, it.value)
            }
        }


        for (segment in hrvPoints) {
            LinePlot2(
                data = segment,
                symbol = { ResumeChartHrvSymbol(config) },
                animationSpec = config.defaultAnimation
            )
        }


        for (nibp in nibpResults) {
            when(nibp){
                is ReportNibpResult.V1 -> {
                    // Both points share the measurement time, so the line is vertical and spans
                    // from diastolic up to systolic. No symbol or animation is passed, so only the
                    // bare stroke is drawn.
                    LinePlot2(
                        data = listOf(
                            Point(nibp.measurementTime, nibp.bloodPressures.diastolic.value.toFloat()),
                            Point(nibp.measurementTime, nibp.bloodPressures.systolic.value.toFloat())
                        ),
                        lineStyle = LineStyle(
                            SolidColor(config.colors.nibp),
                            strokeWidth = config.dimensions.nibpLineIndicatorWidth
                        ),
                        // Stretch the indicator slightly so it reaches past the systolic and diastolic points
                        modifier = Modifier.graphicsLayer { scaleY = 1.02f }
                    )

                    // Anchoring at the bottom center puts this symbol just above the systolic end
                    // of the indicator.
                    XYAnnotation(
                        Point(nibp.measurementTime, nibp.bloodPressures.systolic.value.toFloat()),
                        anchorPoint = AnchorPoint.BottomCenter,
                    ) { ResumeChartNibpSystolicSymbol(config) }

                    // The mean icon is centered on its value, so it sits on the indicator between
                    // the two ends.
                    XYAnnotation(
                        Point(nibp.measurementTime, nibp.bloodPressures.mean.value.toFloat()),
                        anchorPoint = AnchorPoint.Center,
                    ) { ResumeChartNibpMeanIcon(config) }

                    // Anchoring at the top center hangs this symbol just below the diastolic end.
                    XYAnnotation(
                        Point(nibp.measurementTime, nibp.bloodPressures.diastolic.value.toFloat()),
                        anchorPoint = AnchorPoint.TopCenter,
                    ) { ResumeChartNibpDiastolicSymbol(config) }

                }
            }


        }

        // SpO2 arrives as one flat list, so all readings form a single series with no gaps, unlike
        // the heart-rate segments.
        val spo2Points: List<Point<Long, Float>> = spo2.map {
            Point(it.time, it.value)
        }



        // The symbol lambda receives each point, so the SpO2 symbol can depend on that point,
        // whereas the heart-rate symbol ignores it.
        LinePlot2(
            data = spo2Points,
            symbol = { ResumeChartSpo2Symbol(config, it) },
            animationSpec = config.defaultAnimation

        )

    }

}
