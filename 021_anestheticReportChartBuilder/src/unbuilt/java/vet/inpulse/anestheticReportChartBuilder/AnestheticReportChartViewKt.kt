/*
 * Draws one summary chart of an anesthetic record on a KoalaPlot XY graph, with a time-based x
 * axis and a float y axis. Heart-rate series, NIBP results, SpO2 points, event markers and
 * medication lines share the same axis models. Monitor events are used in three ways: all of them
 * as icon labels, a filtered subset of untyped ones as text labels, and the medication events as
 * vertical lines.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.util.ExperimentalKoalaPlotApi
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult

/**
 * Private composable that builds both axis models from the given axis data and then emits each
 * data layer inside the graph content, in the order listed. Height is bounded by the min and max
 * from config.dimensions.
 */
@OptIn(ExperimentalKoalaPlotApi::class)
@Composable
private fun AnestheticReportResumeChartView(
    xAxisData: TimeAxisData,
    yAxisData: FloatAxisData,
    monitorEvents: List<AnestheticReportMonitorEvent>,
    hrv: List<List<TimedValue<Float>>>,
    nibpResults: List<ReportNibpResult>,
    spo2: List<TimedValue<Float>>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig
) {
    // Events without a known type: null, UNKNOWN or CUSTOM.
    val unknownAndCustomEvents by derivedStateOf(
        remember(monitorEvents) {
            {
                // The filter lambda is remembered with monitorEvents as its key, so it is rebuilt
                // only when the list is no longer equal to the previous one. The result keeps the
                // events in their original order.
                monitorEvents.filter { event ->
                    when (event) {
                        is AnestheticReportMonitorEvent.V1 -> {
                            // A null eventType keeps the event, as do UNKNOWN and CUSTOM. Any
                            // other type drops it, because those events are already shown by
                            // XYGraphIconLabels.
                            val eventType = event.eventType
                            eventType == null ||
                                    eventType == MonitorEventType.UNKNOWN ||
                                    eventType == MonitorEventType.CUSTOM
                        }
                    }
                }
            }
        }
    )
    // The time axis model is recreated only when xAxisData changes by equality, and it reuses its
    // range and tick unchanged.
    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(
            range = xAxisData.range,
            tick = xAxisData.tick,
        )
    }
    // KoalaPlot's remembered linear axis model is keyed on yAxisData.range, so the same range
    // reuses the same model.
    val yAxisModel = rememberFloatLinearAxisModel(yAxisData.range)
    // X tick labels are formatted in timeZone and rotated 315 degrees. Y labels print the raw
    // float through a string template, so 120f shows as "120.0". Only horizontal major grid lines
    // are drawn, dashed 3 px on and 3 px off. The other three grid styles are null, so those lines
    // are not drawn.
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier
            .fillMaxWidth()
            .requiredHeightIn(
                min = config.dimensions.resumeChartMinHeight,
                max = config.dimensions.resumeChartMaxHeight
            ),
        xAxisTitle = {}, // no X title
        xAxisLabels = { tick ->
            Text(
                text = tick.formatAsTimepoint(timeZone),
                fontSize = 10.sp, color = Color.Black,
                fontFamily = FontFamily(Font(InternalBuilderResources.Font.nunitoRegularFontName)),
                textAlign = TextAlign.Right,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 20.dp)
                    .rotate(315.0F)
            )
        },
        yAxisTitle = { InternalBuilderResources.Graphs.graphTitleCardiac() },
        yAxisLabels = { value ->
            Text(
                text = "$value",
                fontSize = 12.sp, color = Color.Black,
                fontFamily = FontFamily(Font(InternalBuilderResources.Font.nunitoRegularFontName)),
                textAlign = TextAlign.Right,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
            )
        },
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.0f, 3.0f), 0.0f)
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
        content = {
            XYGraphIconLabels(
                monitorEvents = monitorEvents,
                yAxisData = yAxisData,
                config = config,
                size = 12.dp
            )
            XYGraphMonitorEventLabels(
                unknownAndCustomEvents = unknownAndCustomEvents,
                yAxisData = yAxisData,
                config = config,
                size = 12.dp,
                alignment = Alignment.TopEnd
            )

            XYGraphHRVDataPoints(hrv)

            XYGraphNibpDataPoints(
                nibpResults = nibpResults,
                size = 6.dp
            )
            XYGraphSpo2DataPoints(
                spo2Points = spo2,
                size = 6.dp
            )

            MedicationAdditionVerticalLines(
                medications = extractMedicationEvents(monitorEvents),
                yAxisData = yAxisData,
                config = config
            )

        },
    )
}
