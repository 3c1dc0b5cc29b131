package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult

// Resume chart: filters the monitor events without a known type, builds the time and value
// axis models and lays out the graph with a dashed horizontal major grid.
@Composable
private fun AnestheticReportResumeChartView(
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
    val unknownAndCustomEvents by derivedStateOf {
        // The when has only the V1 branch, so adding another event subclass makes this filter fail
        // to compile until that subclass is handled.
        monitorEvents.filter {
            when (it) {
                is AnestheticReportMonitorEvent.V1 -> {
                    val eventType = it.eventType
                    // A null type counts with UNKNOWN and CUSTOM, so events without a type are
                    // kept in this list.
                    eventType == null || eventType == MonitorEventType.UNKNOWN || eventType == MonitorEventType.CUSTOM
                }
            }
        }
    }
    // Keyed on xAxisData, so the time axis model is rebuilt only when the range or tick changes,
    // not on every recomposition.
    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(xAxisData.range, tick = xAxisData.tick)
    }
    // The value axis model comes from the library's remember helper and follows yAxisData.range.
    val yAxisModel = rememberFloatLinearAxisModel(yAxisData.range)

    // Only horizontal major grid lines are drawn, dashed 3 on and 3 off. Minor and vertical grids
    // are null, so none are drawn.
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
        // The full event list and the filtered list are both passed to the content.
        ResumeChartContent(
            monitorEvents,
            config,
            hrv,
            nibpResults,
            spo2,
            yAxisData,
            unknownAndCustomEvents,
        )
    }
}
