/*
 * Draws the anesthetic report's resume chart with Koala Plot: vital series, NIBP results and
 * monitor events over a time axis. The axis data yields remembered x and y axis models for an
 * XYGraph whose content lambda emits its layers in a fixed order: event regions, event markers,
 * the map series, NIBP results, the SpO2 line, event pills and the legend. A derived list of
 * events without a known type is the only input that is filtered first, and it feeds only the
 * pills.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.util.ExperimentalKoalaPlotApi
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import io.github.koalaplot.core.xygraph.XYGraph
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult
import kotlin.math.roundToInt

/**
 * Resume chart of the anesthetic report: vital parameter series, NIBP results and
 * monitor events drawn over a time axis.
 */
@OptIn(ExperimentalKoalaPlotApi::class)
@Composable
private fun AnestheticReportResumeChartView(
    xAxisData: TimeAxisData,
    yAxisData: FloatAxisData,
    monitorEvents: List<AnestheticReportMonitorEvent>,
    hrv: List<List<TimedValue<Float>>?>,
    nibpResults: List<ReportNibpResult>,
    spo2: List<TimedValue<Float>>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig
) {
    // Events without a known type (missing, unknown or custom)
    val filteredVetEvents by derivedStateOf(
        remember(monitorEvents) {
            {
                // Keeps V1 events whose eventType is null, UNKNOWN or CUSTOM. For example, from
                // events typed null, UNKNOWN and a known type, two are kept. The lambda is
                // remembered per monitorEvents, so the filter is rebuilt only when that list
                // changes.
                monitorEvents.filter { 
                    when (it) {
                        is AnestheticReportMonitorEvent.V1 -> it.eventType == null || it.eventType == MonitorEventType.UNKNOWN || it.eventType == MonitorEventType.CUSTOM
                    }
                }
            }
        }
    )

    // Remembered by xAxisData, so the time axis model is rebuilt only when the range or tick
    // spacing changes.
    val xAxisModel = remember(xAxisData) { KoalaTimeAxisModel(xAxisData.range, tickSpacing = xAxisData.tick) }
    val yAxisModel = rememberFloatLinearAxisModel(yAxisData.range)

    // Height is bound by the config's min and max. The only grid is horizontal major lines, dashed
    // 3 on and 3 off; all other grid styles are null.
    XYGraph(
        modifier = Modifier
            .fillMaxWidth()
            .requiredHeightIn(min = config.dimensions.resumeChartMinHeight, max = config.dimensions.resumeChartMaxHeight),
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        xAxisLabels = AnestheticReportResumeChartViewContent1(timeZone, config),
        xAxisTitle = { XAxisTitle() },
        yAxisLabels = AnestheticReportResumeChartViewContent2(config),
        yAxisTitle = { YAxisTitle(text = AnestheticReportStrings["TitleYAxis"]) },
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f))
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null
    ) {
        // Receives every monitor event, not just the filtered list.
        FilledRegion(monitorEvents, config)

        // Takes the full event list with a 30.dp size, an empty dash effect and separate colors
        // for the line and the triangle.
        MonitorEventIndicators(monitorEvents, 30.dp, config.colors.eventLine, EmptyDashPathEffect, config.colors.eventTriangle)

        Map(
            data = hrv,
            strokeWidth = 2.dp,
            color = config.colors.map
        )
        // The NIBP results are given the top of the y range, yAxisData.range.end, along with their
        // color and height.
        Nibps(nibpResults, yAxisData.range.end, config.colors.nibps, config.dimensions.nibpHeight)
        ChartLine(
            data = spo2,
            color = config.colors.spo2,
            strokeWidth = 2.dp,
            tooltip = {
                Box(Modifier.background(config.colors.tooltip)) {
                    // Rounds the point's y value to the nearest integer and adds a percent sign,
                    // so 97.6 shows as "98%".
                    BasicText(
                        text = "${it.y.roundToInt()}%",
                        modifier = Modifier.padding(6.dp),
                        style = config.fonts.caption.copy(
                            textAlign = TextAlign.Center,
                            color = config.colors.onTooltip,
                        )
                    )
                }
            }
        )


        // Only the filtered events get pills, tied to the bottom of the y range. An event whose
        // notes are null shows "?".
        EventXAxisIndicatorsClampedToYAxis(
            minY = yAxisData.range.start,
            items = filteredVetEvents
        ) {
            EventPill(
                text = it.notes ?: "?",
                color = config.colors.eventList,
                contentColor = config.colors.onEventList,
            )
        }

        // Respiration and EtCO2 highlights are turned off, matching a chart that draws neither
        // series.
        ChartHighlightsLegend(
            showRespirationAndEtco2Highlights = false,
            config = config
        )
    }
}
