/*
 * Draws the layers of the anesthetic resume chart inside a Koala Plot XY graph, and unwraps
 * Compose State values for the drug-infusion chart. Layers are added in a fixed order:
 * monitor-event bars first, then the hrv segments, the NIBP markers and the spo2 line last, so
 * later layers are drawn over earlier ones. Per-element drawing is handed to separate lambda
 * helpers that receive the config, the plot scope and the point or bar index. Lambda91 forwards
 * its parameters unchanged to AnestheticReportResumeChartView.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import io.github.koalaplot.core.bar.DefaultVerticalBarPlotEntry
import io.github.koalaplot.core.bar.DefaultVerticalBarPosition
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.line.LinePlot
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult

/**
 * The bar lambda gets monitorEvents, the config and the still-unread State of unknown and custom
 * events, plus the bar index, so the helper can look up the event that bar belongs to.
 */
@Composable
private fun XYGraphScope<Float, Float>.AnestheticReportResumeChartViewLambda90(
    monitorEvents: List<AnestheticReportMonitorEvent>,
    config: AnestheticReportChartConfig,
    hrv: List<List<TimedValue>>,
    nibpResults: List<ReportNibpResult>,
    spo2: List<TimedValue>,
    yAxisData: FloatAxisData,
    unknownAndCustomEventsDelegate: State<List<AnestheticReportMonitorEvent>>,
) {
    // One bar per monitor event, spanning the whole y range
    VerticalBarPlot(
        monitorEvents.map {
            // Because this when is used as a value, it must cover every event type; a new
            // AnestheticReportMonitorEvent variant will not compile until it gets a branch here.
            // Each bar runs from 0 to the top of the y range, for example 0 to 200 when the range
            // is 0..200.
            when (it) {
                is AnestheticReportMonitorEvent.V1 ->
                    DefaultVerticalBarPlotEntry(
                        it.measurementTime,
                        DefaultVerticalBarPosition(0f, yAxisData.range.endInclusive),
                    )
            }
        },
        bar = { index ->
            AnestheticReportResumeChartViewLambda90Lambda79(monitorEvents, config, unknownAndCustomEventsDelegate, this, index)
        },
        animationSpec = config.defaultAnimation,
    )

    // Each segment is drawn as its own series, so no line joins the last point of one segment to
    // the first point of the next.
    hrv.forEach { segment ->
        LinePlot(
            segment.map { Point(it.time, it.value) },
            symbol = { point -> AnestheticReportResumeChartViewLambda90Lambda81(config, this, point) },
            animationSpec = config.defaultAnimation,
        )
    }

    // Each NIBP result becomes a two-point vertical line at its measurement time plus three
    // annotations, so n results add n separate line series.
    nibpResults.forEach {
        when (it) {
            is ReportNibpResult.V1 -> {
                // Vertical line from diastolic to systolic pressure
                LinePlot(
                    listOf(
                        Point(it.measurementTime, it.bloodPressures.diastolic.toFloat()),
                        Point(it.measurementTime, it.bloodPressures.systolic.toFloat()),
                    ),
                    modifier = Modifier.graphicsLayer(
                        remember<GraphicsLayerScope.() -> Unit> {
                            { AnestheticReportResumeChartViewLambda90Lambda87Lambda83Lambda82(this) }
                        },
                    ),
                    lineStyle = LineStyle(
                        SolidColor(config.colors.nibp),
                        config.dimensions.nibpLineIndicatorWidth,
                    ),
                )
                // A BottomCenter anchor puts the marker's bottom edge on the systolic point, so
                // the marker sits just above the top of the line.
                XYAnnotation(
                    Point(it.measurementTime, it.bloodPressures.systolic.toFloat()),
                    AnchorPoint.BottomCenter,
                ) {
                    AnestheticReportResumeChartViewLambda90Lambda87Lambda84(config)
                }
                // The mean marker is centred on its point, which sits on the line between
                // diastolic and systolic.
                XYAnnotation(
                    Point(it.measurementTime, it.bloodPressures.mean.toFloat()),
                    AnchorPoint.Center,
                ) {
                    AnestheticReportResumeChartViewLambda90Lambda87Lambda85(config)
                }
                // A TopCenter anchor puts the marker's top edge on the diastolic point, so the
                // marker hangs just below the bottom of the line.
                XYAnnotation(
                    Point(it.measurementTime, it.bloodPressures.diastolic.toFloat()),
                    AnchorPoint.TopCenter,
                ) {
                    AnestheticReportResumeChartViewLambda90Lambda87Lambda86(config)
                }
            }
        }
    }

    // Unlike hrv, spo2 is a single series, so every consecutive pair of samples is joined,
    // including pairs separated by a gap in time.
    LinePlot(
        spo2.map { Point(it.time, it.value) },
        symbol = { point -> AnestheticReportResumeChartViewLambda90Lambda89(config, this, point) },
        animationSpec = config.defaultAnimation,
    )
}

/**
 * Passes all eight arguments by name, so reordering AnestheticReportResumeChartView's parameters
 * does not change this call.
 */
@Composable
private fun AnestheticReportResumeChartViewLambda91(
    xAxisData: TimeAxisData,
    yAxisData: FloatAxisData,
    monitorEvents: List<AnestheticReportMonitorEvent>,
    hrv: List<List<TimedValue>>,
    nibpResults: List<ReportNibpResult>,
    spo2: List<TimedValue>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig,
) = AnestheticReportResumeChartView(
    xAxisData = xAxisData,
    yAxisData = yAxisData,
    monitorEvents = monitorEvents,
    hrv = hrv,
    nibpResults = nibpResults,
    spo2 = spo2,
    timeZone = timeZone,
    config = config,
)

/**
 * Reads the State's current value; when this runs during composition, Compose records the read and
 * recomposes the caller if the value changes.
 */
private fun AnestheticReportDrugInfusionsChartViewLambda98(processedDrugInfusionsDelegate: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>): List<Pair<String, List<AnestheticReportDrugInfusion>>> = processedDrugInfusionsDelegate.value

/**
 * Same unwrapping as above, for the list of drug names.
 */
private fun AnestheticReportDrugInfusionsChartViewLambda102(drugNamesDelegate: State<List<String>>): List<String> = drugNamesDelegate.value

/**
 * Same unwrapping, for an Int size value.
 */
private fun AnestheticReportDrugInfusionsChartViewLambda106(ySizeDelegate: State<Int>): Int = ySizeDelegate.value

/**
 * Same unwrapping, for a closed float range.
 */
private fun AnestheticReportDrugInfusionsChartViewLambda109(yRangeDelegate: State<ClosedFloatingPointRange<Float>>): ClosedFloatingPointRange<Float> = yRangeDelegate.value

/**
 * Same unwrapping, for the graph height in Dp.
 */
private fun AnestheticReportDrugInfusionsChartViewLambda112(graphHeightDelegate: State<Dp>): Dp = graphHeightDelegate.value
