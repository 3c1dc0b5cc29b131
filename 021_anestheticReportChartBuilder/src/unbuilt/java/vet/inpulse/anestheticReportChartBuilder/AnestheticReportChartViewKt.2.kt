/*
 * Private composable helpers that draw the pieces of the anesthetic report chart: time labels,
 * y-axis value labels, monitor-event bars, and point symbols for HRV, NIBP systolic, mean and
 * diastolic, and SpO2. Each helper takes its shapes, colors, sizes and text styles from
 * AnestheticReportChartConfig, so restyling goes through that config. Only the event-bar helper
 * reads shared state, a Compose State holding the unknown and custom events.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextAlign
import io.github.koalaplot.core.bar.BarScope
import io.github.koalaplot.core.util.HoverableElementAreaScope
import io.github.koalaplot.core.xygraph.Point
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.shared.utils.formatAsTime
import vet.inpulse.shared.utils.toString

/**
 * Reading State.value inside a composable registers that read, so a change to the list recomposes
 * the calling event bar.
 */
private fun unknownAndCustomEventsValue(unknownAndCustomEvents: State<List<AnestheticReportMonitorEvent>>): List<AnestheticReportMonitorEvent> =
    unknownAndCustomEvents.value

@Composable
private fun resumeTimeLabel(timeZone: TimeZone, config: AnestheticReportChartConfig, epochTime: Long) {
    val asTime = epochTime.formatAsTime(timeZone)

    Text(
        text = asTime,
        style = config.typography.label
    )
}

@Composable
private fun resumeYLabel(config: AnestheticReportChartConfig, value: Float) {
    // The fixed width and end alignment make every y label right-align to the same edge, so the
    // axis text lines up whatever the digit count.
    Text(
        modifier = Modifier.width(config.dimensions.yLabelWidth),
        text = value.toString(0),
        textAlign = TextAlign.End,
        style = config.typography.label
    )
}

/**
 * The index comes from the bar plot and must lie within monitorEvents, because the list lookup
 * throws otherwise.
 */
@Composable
private fun monitorEventBar(
    monitorEvents: List<AnestheticReportMonitorEvent>,
    config: AnestheticReportChartConfig,
    unknownAndCustomEvents: State<List<AnestheticReportMonitorEvent>>,
    barScope: BarScope,
    index: Int
) = MonitorEventChartIndicatorView(
    modifier = Modifier.fillMaxWidth(),
    event = monitorEvents[index],
    unknownAndCustomEvents = unknownAndCustomEventsValue(unknownAndCustomEvents),
    config = config
)

/**
 * The symbol ignores the point, so every HRV sample is drawn identically.
 */
@Composable
private fun hrvIndicator(linePlot: HoverableElementAreaScope, config: AnestheticReportChartConfig, point: Point<*, *>) =
    HrvSymbol(
        symbolShape = config.shapes.hrv,
        color = config.colors.hrv,
        symbolSize = config.dimensions.hrvSymbolSize
    )

// Stretches the layer slightly along the vertical axis
private fun graphicsLayerScaleY(scope: GraphicsLayerScope) {
    // A factor of 1.02 draws a 100 px tall layer as 102 px.
    scope.scaleY = 1.02f
}

@Composable
private fun nibpSystolicIndicator(config: AnestheticReportChartConfig) =
    NibpSystolicSymbol(
        shape = config.shapes.nibpSystolicAndDiastolic,
        color = config.colors.nibp,
        size = config.dimensions.nibpSystolicAndDiastolicSymbolSize
    )

/**
 * Unlike the systolic and diastolic markers, the mean marker is drawn by an icon function stored
 * in the config.
 */
@Composable
private fun nibpMeanIndicator(config: AnestheticReportChartConfig) =
    config.icons.nibpMean(
        config.dimensions.nibpMeanIndicatorSize,
        config.colors.nibp,
        config.dimensions.nibpLineIndicatorWidth
    )

@Composable
private fun nibpDiastolicIndicator(config: AnestheticReportChartConfig) =
    NibpDiastolicSymbol(
        shape = config.shapes.nibpSystolicAndDiastolic,
        color = config.colors.nibp,
        size = config.dimensions.nibpSystolicAndDiastolicSymbolSize
    )

/**
 * The SpO2 reading itself is passed as text, so each point shows its value next to the symbol.
 */
@Composable
private fun spo2Indicator(linePlot: HoverableElementAreaScope, config: AnestheticReportChartConfig, point: Point<*, Float>) =
    Spo2ChartIndicatorView(
        value = point.y.toFloat().toString(0),
        symbolShape = config.shapes.spo2,
        symbolSize = config.dimensions.spo2SymbolSize,
        color = config.colors.spo2,
        textStyle = config.typography.spo2
    )
