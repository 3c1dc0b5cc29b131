package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.animation.StartAnimationUseCase
import io.github.koalaplot.core.bar.DefaultBarPosition
import io.github.koalaplot.core.bar.DefaultVerticalBarPlotEntry
import io.github.koalaplot.core.bar.HorizontalBarPlot
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.line.LinePlot2
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraph
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.shared.ReportNibpResult

@Composable
fun AnestheticReportResumeChartView(
    xAxisData: TimeAxisData,
    yAxisData: FloatAxisData,
    monitorEvents: List<AnestheticReportMonitorEvent>,
    hrv: List<List<TimedValue>>,
    nibpResults: List<ReportNibpResult>,
    spo2: List<TimedValue>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig,
) {
    // Keyed on nothing, so the filter runs against the monitorEvents captured at first
    // composition; derivedStateOf only re-evaluates when state it reads changes, and a plain list
    // parameter is not state.
    val unknownAndCustomEvents by remember {
        derivedStateOf {
            filterValuesByTrend<AnestheticReportMonitorEvent.V1, AnestheticReportMonitorEvent.V1Type>(
                trend = monitorEvents
            ) { event -> event.eventType is AnestheticReportMonitorEvent.V1Type.Unknown
                    || event.eventType is AnestheticReportMonitorEvent.V1Type.Custom
            }
        }
    }

    // Axis labels are empty lambdas, so only the axis titles are drawn; the y title is shown only
    // on the main axis.
    XYGraph(
        xAxisModel = anestheticReportResumeChartXAxis(),
        xAxisLabels = { },
        xAxisTitle = {
            Text(
                config.sharedEnglishStrings.time,
                style = config.typography.axisTitle,
            )
        },
        yAxisModel = anestheticReportResumeChartYAxis(),
        yAxisLabels = { },
        yAxisTitle = { isMainAxis ->
            if (isMainAxis) {
                Text(
                    config.sharedEnglishStrings.eventNibpAndHrv,
                    style = config.typography.axisTitle,
                    modifier = anestheticReportResumeYAxisTitleModifier(),
                )
            }
        },
    ) {
        // One full-height bar per monitor event
        VerticalBarPlot(
            monitorEvents.map {
                // The when is exhaustive over the event versions, so adding a version forces a new
                // branch here instead of silently dropping events from the chart.
                when (it) {
                    is AnestheticReportMonitorEvent.V1 ->
                        DefaultVerticalBarPlotEntry(
                            it.measurementTime,
                            DefaultBarPosition(0.0F, yAxisData.range.endInclusive),
                        )
                }
            },
            bar = { _, index, entry ->
                anestheticReportResumeVerticalBarContent(monitorEvents, config, unknownAndCustomEvents, index, entry)
            },
            startAnimationUseCase = StartAnimationUseCase(
                StartAnimationUseCase.ExecutionType.Default,
                config.defaultAnimation,
            ),
        )

        // All heart-rate segments are flattened into one line, so separate segments are joined end
        // to end rather than drawn with gaps between them.
        LinePlot2(
            hrv.flatten().map { Point(it.time, it.value) },
            symbol = { anestheticReportResumeHrvPointContent(config, it) },
            animationSpec = config.defaultAnimation,
        )

        // Each reading adds its own line plus three annotations, so the number of composed
        // elements grows with the number of pressure readings.
        nibpResults.forEach {
            when (it) {
                is ReportNibpResult.V1 -> {
                    // Vertical line from the diastolic to the systolic pressure
                    LinePlot2(
                        listOf(
                            Point(it.measurementTime, it.bloodPressures.diastolic.value.toFloat()),
                            Point(it.measurementTime, it.bloodPressures.systolic.value.toFloat()),
                        ),
                        modifier = Modifier.graphicsLayer { anestheticReportResumeNibpGraphicsLayer(this) },
                        lineStyle = LineStyle(
                            SolidColor(config.colors.nibp),
                            config.dimensions.nibpLineIndicatorWidth,
                        ),
                    )
                    // Anchored at the bottom so the systolic label sits above the top end of the
                    // line, while the diastolic label below is anchored at the top to sit under
                    // the bottom end.
                    XYAnnotation(
                        Point(it.measurementTime, it.bloodPressures.systolic.value.toFloat()),
                        AnchorPoint.BottomCenter,
                    ) {
                        anestheticReportResumeNibpSystolicLabel(config)
                    }
                    // Centered on the mean value, which lies on the same vertical line between
                    // diastolic and systolic.
                    XYAnnotation(
                        Point(it.measurementTime, it.bloodPressures.mean.value.toFloat()),
                        AnchorPoint.Center,
                    ) {
                        anestheticReportResumeNibpMeanLabel(config)
                    }
                    XYAnnotation(
                        Point(it.measurementTime, it.bloodPressures.diastolic.value.toFloat()),
                        AnchorPoint.TopCenter,
                    ) {
                        anestheticReportResumeNibpDiastolicLabel(config)
                    }
                }
            }
        }

        // Drawn last so its points are painted over the event bars, pressure lines and heart-rate
        // line composed before it.
        LinePlot2(
            spo2.map { Point(it.time, it.value) },
            symbol = { anestheticReportResumeSpo2PointContent(config, it) },
            animationSpec = config.defaultAnimation,
        )
    }
}

/**
 * Builds its own config instead of taking one as a parameter, unlike the resume chart, so this
 * chart always uses the default configuration.
 */
@Composable
fun AnestheticReportDrugInfusionsChartView(
    infusions: List<AnestheticReportDrugInfusion>,
    start: Instant,
    end: Instant,
) {
    // Remembered so the configuration is built once per composition of this chart, not on every
    // recomposition.
    val config = remember { anestheticReportChartConfig() }

    XYGraph(
        xAxisModel = anestheticReportDrugInfusionsChartXAxis(start, end),
        xAxisLabels = { },
        xAxisTitle = {
            Text(
                config.sharedEnglishStrings.time,
                style = config.typography.axisTitle,
            )
        },
        yAxisModel = anestheticReportDrugInfusionsChartYAxis(),
        yAxisLabels = { },
        yAxisTitle = { isMainAxis ->
            if (isMainAxis) {
                Text(
                    config.sharedEnglishStrings.eventDrugInfusion,
                    style = config.typography.axisTitle,
                    modifier = anestheticReportResumeYAxisTitleModifier(),
                )
            }
        },
    ) {
        // Starts at 0 until onGloballyPositioned reports the bar plot's measured height, so the
        // first composition computes lanes from a zero height and recomposes once the real size is
        // known.
        var plotHeight by remember { mutableStateOf(0) }
        val laneHeight by remember {
            // Derived from plotHeight so lane-dependent content (bar entries and the marker
            // symbol) only recomposes when the computed lane height actually changes, not on every
            // layout pass.
            derivedStateOf { anestheticReportDrugInfusionsComputeLaneHeight(plotHeight) }
        }

        HorizontalBarPlot(
            infusions.map {
                when (it) {
                    is AnestheticReportDrugInfusion.V1 ->
                        anestheticReportMapToDiscreteHorizontalEntry(it, laneHeight)
                }
            },
            modifier = Modifier.onGloballyPositioned { plotHeight = it.size.height },
        )
        LinePlot2(
            anestheticReportDrugInfusionsTimeLinePoints(infusions),
            symbol = {
                // Lane-high marker, drawn in the lower half of a two-lane box
                Box(
                    Modifier
                        .size(2.dp, (laneHeight * 2.0F).dp)
                        .padding(top = laneHeight.dp)
                        .background(config.colors.continuousDrugInfusion)
                )
            },
            animationSpec = config.defaultAnimation,
        )
        // One amount label per infusion, placed at the point computed for that infusion and
        // anchored at the bottom so the text sits above it.
        for (continuous in infusions) {
            when (continuous) {
                is AnestheticReportDrugInfusion.V1 ->
                    XYAnnotation(
                        anestheticReportDrugInfusionsAmountPoint(continuous),
                        AnchorPoint.BottomCenter,
                    ) {
                        Text(
                            continuous.amount,
                            style = config.typography.drugAmount,
                        )
                    }
            }
        }
    }
}
