/*
 * Builds the resume chart of an anesthetic report with Koala Plot. AnestheticReportResumeChartView
 * turns prepared time and value axis data into axis models and hands the graph scope to
 * AnestheticReportResumeChartLambda, which draws the vital-sign series and event bars. Monitor
 * events without a known type are filtered into a derived State and passed down as that State, so
 * the bar composable reads the list itself. One chart config supplies colors, shapes, sizes and
 * text styles to the label and symbol composables, which are thin wrappers passing those values
 * on. The private State extension properties only unwrap value under a descriptive name.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import io.github.koalaplot.core.bar.BarScope
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult
import vet.inpulse.shared.utils.formatAsTime
import vet.inpulse.shared.utils.toString

// Resume chart: filters the monitor events without a known type, builds the time and value
// axis models and lays out the graph with a dashed horizontal major grid.
@Composable
internal fun AnestheticReportResumeChartView(
    xAxisData: TimeAxisData,
    yAxisData: FloatAxisData,
    monitorEvents: List<AnestheticReportMonitorEvent>,
    hrv: List<List<TimedValue<Float>>>,
    nibpResults: List<ReportNibpResult>,
    spo2: List<TimedValue<Float>>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig,
) {
    // Events whose type is missing, unknown or custom
    val unknownAndCustomEvents = derivedStateOf {
        // derivedStateOf computes this list when its value is first read, which happens in
        // ResumeChartMonitorEventBar through unknownAndCustomEvents.
        monitorEvents.filter {
            when (it) {
                is AnestheticReportMonitorEvent.V1 -> {
                    val eventType = it.eventType
                    // An event with a null eventType is kept, and so is one typed UNKNOWN or
                    // CUSTOM; an event with any other type is dropped.
                    eventType == null || eventType == MonitorEventType.UNKNOWN || eventType == MonitorEventType.CUSTOM
                }
            }
        }
    }
    // Keyed on xAxisData, so a new time axis model, with major ticks every xAxisData.tick across
    // xAxisData.range, is built only when that data changes.
    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(xAxisData.range, majorStep = xAxisData.tick)
    }
    // The Koala helper remembers the linear value axis for yAxisData.range.
    val yAxisModel = rememberFloatLinearAxisModel(yAxisData.range)

    // The height is held between the config's minimum and maximum. The only grid drawn is the
    // horizontal major one, dashed 3 on and 3 off from phase 0. Passing null for the other three
    // styles turns those grids off.
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier
            .fillMaxWidth()
            .requiredHeightIn(config.dimensions.resumeChartMinHeight, config.dimensions.resumeChartMaxHeight),
        xAxisLabels = { epochTime ->
            ResumeChartTimeLabel(timeZone, config, epochTime)
        },
        xAxisTitle = {},
        yAxisLabels = { value ->
            ResumeChartValueLabel(config, value)
        },
        yAxisTitle = {},
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f),
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        // The call returns a function that takes the graph scope. Invoking it with this runs the
        // drawing inside XYGraph's content. The filtered events go in as a State, not as its
        // value.
        AnestheticReportResumeChartLambda(
            monitorEvents,
            config,
            hrv,
            nibpResults,
            spo2,
            yAxisData,
            unknownAndCustomEvents,
        )(this)
    }
}

/**
 * Each getter returns the State's value unchanged. Several share a receiver type, such as the five
 * on State<List<TimedValue<Float>>>, so for a given State they all return the same value and only
 * the name differs at the call site.
 */
private val State<List<AnestheticReportMonitorEvent>>.monitorEvents: List<AnestheticReportMonitorEvent>
    get() = value

private val State<List<ReportNibpResult>>.nibpSeries: List<ReportNibpResult>
    get() = value

private val State<List<List<TimedValue<Float>>>>.hrvSeries: List<List<TimedValue<Float>>>
    get() = value

private val State<List<TimedValue<Float>>>.spo2Series: List<TimedValue<Float>>
    get() = value

private val State<Map<String, List<AnestheticReportDrugInfusion>>>.drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>
    get() = value

private val State<List<String>>.drugNames: List<String>
    get() = value

private val State<List<TimedValue<Float>>>.temperatures1: List<TimedValue<Float>>
    get() = value

private val State<List<TimedValue<Float>>>.temperatures2: List<TimedValue<Float>>
    get() = value

private val State<List<TimedValue<Float>>>.etco2Series: List<TimedValue<Float>>
    get() = value

private val State<List<TimedValue<Float>>>.respRateSeries: List<TimedValue<Float>>
    get() = value

private val State<Boolean>.showNibp: Boolean
    get() = value

private val State<Boolean>.showHr: Boolean
    get() = value

private val State<Boolean>.showSpo2: Boolean
    get() = value

private val State<Boolean>.showTemperature: Boolean
    get() = value

private val State<Boolean>.showEtco2: Boolean
    get() = value

private val State<Boolean>.showRespRate: Boolean
    get() = value

private val State<Boolean>.showDrugInfusions: Boolean
    get() = value

private val State<Boolean>.showMonitorEvents: Boolean
    get() = value

private val State<Boolean>.showResumeChart: Boolean
    get() = value

private val State<Boolean>.showExtraValues: Boolean
    get() = value

private val State<Boolean>.showLegends: Boolean
    get() = value

private val State<List<AnestheticReportMonitorEvent>>.unknownAndCustomEvents: List<AnestheticReportMonitorEvent>
    get() = value

// Slightly stretches the NIBP indicator vertically.
private fun GraphicsLayerScope.stretchNibpIndicator() {
    // With scaleY at 1.02 the layer is drawn 2% taller, so a 10 px indicator shows 10.2 px high
    // while its width is unchanged.
    scaleY = 1.02f
}

/**
 * Uses the NIBP color with the shared systolic/diastolic shape and size. The diastolic wrapper
 * below passes the same three values, so the two markers differ only in what NibpSystolicSymbol
 * and NibpDiastolicSymbol draw.
 */
@Composable
internal fun ResumeChartNibpSystolicSymbol(config: AnestheticReportChartConfig) {
    NibpSystolicSymbol(
        config.shapes.nibpSystolicAndDiastolic,
        config.colors.nibp,
        config.dimensions.nibpSystolicAndDiastolicSymbolSize,
    )
}

@Composable
internal fun ResumeChartNibpMeanIcon(config: AnestheticReportChartConfig) {
    // nibpMean comes from the config as a composable that takes a size, a color and a line width.
    config.icons.nibpMean(
        config.dimensions.nibpMeanIndicatorSize,
        config.colors.nibp,
        config.dimensions.nibpLineIndicatorWidth,
    )
}

@Composable
internal fun ResumeChartNibpDiastolicSymbol(config: AnestheticReportChartConfig) {
    NibpDiastolicSymbol(
        config.shapes.nibpSystolicAndDiastolic,
        config.colors.nibp,
        config.dimensions.nibpSystolicAndDiastolicSymbolSize,
    )
}

// Draws the monitor event that belongs to the bar at the given index.
@Composable
internal fun BarScope.ResumeChartMonitorEventBar(
    monitorEvents: List<AnestheticReportMonitorEvent>,
    config: AnestheticReportChartConfig,
    unknownAndCustomEventsState: State<List<AnestheticReportMonitorEvent>>,
    index: Int,
) {
    // The index must lie within monitorEvents, or the list lookup throws. Reading the State here
    // is what evaluates the filtered list.
    MonitorEventChartIndicatorView(
        Modifier.fillMaxWidth(),
        monitorEvents[index],
        unknownAndCustomEventsState.unknownAndCustomEvents,
        config,
    )
}

@Composable
internal fun ResumeChartHrvSymbol(config: AnestheticReportChartConfig) {
    HrvSymbol(
        config.shapes.hrv,
        config.colors.hrv,
        config.dimensions.hrvSymbolSize,
    )
}

@Composable
internal fun ResumeChartSpo2Symbol(config: AnestheticReportChartConfig, point: Point<*, Float>) {
    // The shown text is point.y passed through toString(0), the same helper the y-axis labels use.
    Spo2ChartIndicatorView(
        value = point.y.toString(0),
        symbolShape = config.shapes.spo2,
        symbolSize = config.dimensions.spo2SymbolSize,
        color = config.colors.spo2,
        textStyle = config.typography.spo2,
    )
}

@Composable
private fun ResumeChartTimeLabel(
    timeZone: TimeZone,
    config: AnestheticReportChartConfig,
    epochTime: Long,
) {
    // epochTime is the x-axis value at the label. It is formatted in the given timeZone, so one
    // instant reads differently in different zones.
    Text(
        text = epochTime.formatAsTime(timeZone),
        style = config.typography.label,
    )
}

@Composable
private fun ResumeChartValueLabel(config: AnestheticReportChartConfig, value: Float) {
    // The fixed width and end alignment right-align every y label in one column, whatever the
    // length of its text.
    Text(
        text = value.toString(0),
        modifier = Modifier.width(config.dimensions.yLabelWidth),
        textAlign = TextAlign.End,
        style = config.typography.label,
    )
}
