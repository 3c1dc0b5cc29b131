/*
 * Builds a veterinary anesthetic report as a vertical stack of chart sections from one
 * AnestheticReportChartData value. The entry composable unwraps the V1 data into remembered
 * derived states: a time axis, a value axis and the raw series. It then turns each series into a
 * show flag, so an empty series hides its section and its legend entries. The drug infusion and
 * extra-value charts each split their data into lanes indexed from zero, one row per lane. Each
 * row is labelled on the Y axis, and its values are placed by time as XYGraph annotations. The
 * time-axis and value-axis helpers at the end pick rounded bounds and a tick step.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.Symbol
import io.github.koalaplot.core.line.AreaBaseline
import io.github.koalaplot.core.line.AreaPlot2
import io.github.koalaplot.core.style.AreaStyle
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.util.ExperimentalKoalaPlotApi
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.XYGraphScope
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import kotlin.Pair
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.LongRange
import kotlin.ranges.coerceAtLeast
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.TimeZone
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.anestheticReportChartBuilder.generated.resources.Res
import vet.inpulse.anestheticReportChartBuilder.generated.resources.diastolic_p
import vet.inpulse.anestheticReportChartBuilder.generated.resources.etco2
import vet.inpulse.anestheticReportChartBuilder.generated.resources.hr
import vet.inpulse.anestheticReportChartBuilder.generated.resources.incidents
import vet.inpulse.anestheticReportChartBuilder.generated.resources.mean_p
import vet.inpulse.anestheticReportChartBuilder.generated.resources.respiration_rate
import vet.inpulse.anestheticReportChartBuilder.generated.resources.spo2
import vet.inpulse.anestheticReportChartBuilder.generated.resources.systolic_p
import vet.inpulse.anestheticReportChartBuilder.generated.resources.temperature
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.models.report.anesthetic_record.calculateMaxValue
import vet.inpulse.core.models.report.anesthetic_record.calculateMinValue
import vet.inpulse.core.models.report.anesthetic_record.expandTimeBounds
import vet.inpulse.core.models.report.anesthetic_record.findLowerBound
import vet.inpulse.core.models.report.anesthetic_record.findUpperBound
import vet.inpulse.shared.utils.formatAsTime
import vet.inpulse.shared.utils.toString

// Builds the full anesthetic report chart: derives axis data and the series from the chart data,
// works out which sections have values, and shows only those sections.
@Composable
fun AnestheticReportChartView(
    modifier: Modifier,
    chartData: AnestheticReportChartData,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
    config: AnestheticReportChartConfig = AnestheticReportChartConfig.default()
) {
    // Each remember is keyed on chartData, so a new data instance rebuilds every derived value
    // below. Each `when` has only the V1 branch, and it must gain a branch if another variant is
    // added. The time bounds are first widened by expandTimeBounds over every drug infusion before
    // the axis is rounded, so infusions outside the first and last data times stay inside the
    // axis.
    val xAxisData by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> {
                    val (first, last) = chartData.drugInfusions.values.flatten().expandTimeBounds(
                        chartData.firstDataTime,
                        chartData.lastDataTime
                    )
                    calculateTimeAxis(first, last)
                }
            }
        }
    }

    // The value axis spans the minimum and maximum over the whole chart data, so it is shared by
    // every series drawn on the resume chart.
    val yAxisData by remember(chartData) {
        derivedStateOf {
            calculateValuesRange(
                chartData.calculateMinValue(),
                chartData.calculateMaxValue(),
            )
        }
    }

    // Each of these unwraps one field of the V1 data into its own state, so the sections below
    // receive plain lists rather than the versioned wrapper.
    val monitorEvents by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.monitorEvents
            }
        }
    }

    val nibpResults by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.nibpResults
            }
        }
    }

    val hrv by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.hrv
            }
        }
    }

    val spo2 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.spo2
            }
        }
    }

    val drugInfusions by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.drugInfusions
            }
        }
    }

    // Map keys are already unique, so distinct only copies them in the map's iteration order. That
    // order gives the legend its drug numbers, one-based, which YAxisLabelCell must reproduce.
    val drugNames by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.drugInfusions.keys.distinct()
            }
        }
    }

    val temperatures1 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.temperatures1
            }
        }
    }

    val temperatures2 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.temperatures2
            }
        }
    }

    val etco2 by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.etco2
            }
        }
    }

    val respRate by remember(chartData) {
        derivedStateOf {
            when (chartData) {
                is AnestheticReportChartData.V1 -> chartData.respRate
            }
        }
    }

    // Each flag is true only when its series has at least one entry, and a false flag removes the
    // matching section or legend entries.
    val showNIBP by derivedStateOf {
        nibpResults.isNotEmpty()
    }

    val showHR by derivedStateOf {
        // hrv is a list of lists, so heart rate shows when any inner list has a value, even if
        // other inner lists are empty.
        hrv.flatten().isNotEmpty()
    }

    val showSPO2 by derivedStateOf {
        spo2.isNotEmpty()
    }

    // Both temperature sensors share a single legend entry, so either list being non-empty is
    // enough.
    val showTemperature by derivedStateOf {
        temperatures1.isNotEmpty() || temperatures2.isNotEmpty()
    }

    val showEtco2 by derivedStateOf {
        etco2.isNotEmpty()
    }

    val showRespRate by derivedStateOf {
        respRate.isNotEmpty()
    }

    val showDrugInfusions by derivedStateOf {
        drugNames.isNotEmpty()
    }

    val showMonitorEvents by derivedStateOf {
        monitorEvents.isNotEmpty()
    }

    // The resume chart is shown if any of its four inputs has data. It draws its own events, HR,
    // NIBP and SpO2 from the same axes.
    val showResumeChart by derivedStateOf {
        showHR || showNIBP || showMonitorEvents || showSPO2
    }

    val showExtraValues by derivedStateOf {
        showTemperature || showEtco2 || showRespRate
    }

    // Monitor events are left out because they have their own list section below instead of a
    // legend entry.
    val showLegends by derivedStateOf {
        showNIBP || showHR || showSPO2 || showTemperature || showEtco2 || showRespRate || showDrugInfusions
    }

    // The sections always appear in this order: resume chart, drug lanes, extra values, legends,
    // incident list. Every chart receives the same xAxisData, so their time ranges line up.
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {

        if (showResumeChart) {
            AnestheticReportResumeChartView(
                xAxisData,
                yAxisData,
                monitorEvents,
                hrv,
                nibpResults,
                spo2,
                timeZone,
                config
            )
        }

        if (showDrugInfusions) {
            AnestheticReportDrugInfusionsChartView(xAxisData, drugInfusions, config)
        }

        if (showExtraValues) {
            AnestheticReportExtraValuesChartView(
                xAxisData,
                temperatures1,
                temperatures2,
                etco2,
                respRate,
                config
            )
        }

        if (showLegends) {
            AnestheticReportLegendsView(
                showNIBP,
                showHR,
                showSPO2,
                showTemperature,
                showEtco2,
                showRespRate,
                showDrugInfusions,
                drugNames,
                config
            )
        }

        if (showMonitorEvents) {
            AnestheticReportMonitorEventsView(monitorEvents, timeZone, config)
        }
    }
}

/**
 * Renders a multi-lane bar timeline chart for drug infusions using KoalaPlot.
 *
 * Architecture:
 * - Uses KoalaPlot's XYGraph for rendering.
 * - Receives pre-fetched infusion data map from context composable.
 * - Each drug gets one lane for its continuous infusions and one for its boluses.
 *
 * @param xAxisData The time range and tick interval of the visible range.
 * @param drugInfusions Map of drug names to their infusion lists.
 * @param config Chart settings for rendering style and dimensions.
 */
@Composable
private fun AnestheticReportDrugInfusionsChartView(
    xAxisData: TimeAxisData,
    drugInfusions: Map<String, List<AnestheticReportDrugInfusion>>,
    config: AnestheticReportChartConfig,
) {
    // Process data: split each drug's infusions into a continuous (T) lane and a bolus (C) lane.
    val processedDrugInfusions = remember(drugInfusions) {
        // Each drug yields up to two rows, a continuous row for infusions that have a final time
        // and a bolus row for those without one. A drug whose list is empty yields no row.
        // Example: {A: [cont], B: [cont, bolus]} gives [B→cont, B→bolus, A→cont].
        derivedStateOf {
            buildList {
                // The drugs are reversed so that the first drug in the map ends up on the highest
                // lanes. Lane 0 sits at the bottom of the Y axis.
                drugInfusions.toList().reversed().forEach { (drugName, infusions) ->
                    // Add continuous infusions (T)
                    val continuous = infusions.filter {
                        when (it) {
                            is AnestheticReportDrugInfusion.V1 -> it.finalTime != null
                        }
                    }
                    if (continuous.isNotEmpty()) {
                        add(drugName to continuous)
                    }

                    // Add bolus infusions (C) - always show separate column if bolus data exists
                    val bolus = infusions.filter {
                        when (it) {
                            is AnestheticReportDrugInfusion.V1 -> it.finalTime == null
                        }
                    }
                    if (bolus.isNotEmpty()) {
                        add(drugName to bolus)
                    }
                }
            }
        }
    }

    // The distinct names are taken in row order, which is the reverse of the map order.
    // YAxisLabelCell counts down from the list size, so its numbers match the legend numbers.
    val drugNames = derivedStateOf {
        processedDrugInfusions.value.map { it.first }.distinct()
    }


    // X-axis: time
    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(
            range = xAxisData.range,
            majorStep = xAxisData.tick
        )
    }

    // Y-axis: Categories based on infusion rows
    val ySize = derivedStateOf { processedDrugInfusions.value.size }

    // At least one lane is kept so the axis range never collapses to 0..0 when there are no rows.
    val yRange by derivedStateOf {
        val safeYSize = ySize.value.coerceAtLeast(1)
        0f..safeYSize.toFloat()
    }

    // A minimum tick step of 1 with no minor ticks puts one major tick, and so one dashed grid
    // line, on each lane boundary 0, 1, …, n.
    val yAxisModel = rememberFloatLinearAxisModel(yRange, minimumMajorTickIncrement = 1f, minimumMajorTickSpacing = 10.dp, minorTickCount = 0)

    // Calculate dynamic height: row height * row count
    val graphHeight by derivedStateOf {
        // The graph grows with the row count. Example: 3 rows of 24.dp give 72.dp. With zero rows
        // the height is zero.
        config.dimensions.drugInfusionLaneHeight * ySize.value
    }

    // This offset is passed to the lane content to nudge labels within their lane.
    val annotationYOffset = 0.2f

    // The dash pattern is 3 px drawn then 3 px skipped, starting at phase 0.
    val gridLineStyle = LineStyle(
        brush = SolidColor(config.colors.gridLine),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)
    )

    // The X labels and titles are empty so that only the resume chart carries time labels. The Y
    // labels are called once per integer tick, including the extra top tick at n.
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier.fillMaxWidth().height(graphHeight),
        xAxisLabels = { },
        xAxisTitle = { },
        yAxisLabels = { y ->
            YAxisLabelCell(config, ySize, processedDrugInfusions, drugNames, y)
        },
        yAxisTitle = { },
        horizontalMajorGridLineStyle = gridLineStyle,
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        // The graph scope is passed as a parameter so the content function can call the scope's
        // AreaPlot2 and XYAnnotation.
        drugInfusionsContent(processedDrugInfusions, ySize, config, annotationYOffset, this)
    }
}

/**
 * Draws one lane per non-empty extra series, such as respiration rate, EtCO2 and temperature, and
 * shows each value as text at its time. The layout follows the drug infusion chart: lanes run from
 * 0 to n on the Y axis, with a grid line on each lane boundary.
 */
@Composable
private fun AnestheticReportExtraValuesChartView(
    xAxisData: TimeAxisData,
    temperatures1: List<TimedValue<Float>>,
    temperatures2: List<TimedValue<Float>>,
    etco2: List<TimedValue<Float>>,
    respRate: List<TimedValue<Float>>,
    config: AnestheticReportChartConfig,
) {
    // all display data lists
    val extraValues = remember(
        temperatures1,
        temperatures2,
        etco2,
        respRate,
    ) {
        // The order in which items are added sets the lane index. Respiration rate gets the lowest
        // lane present, then EtCO2, then temperature 2, and temperature 1 sits on top. Empty
        // series take no lane, so the indices are packed.
        derivedStateOf {
            buildList {
                if (respRate.isNotEmpty()) add(ExtraValueType.RESP_RATE to respRate)
                if (etco2.isNotEmpty()) add(ExtraValueType.ETCO2 to etco2)
                if (temperatures2.isNotEmpty()) add(ExtraValueType.TEMP_2 to temperatures2)
                if (temperatures1.isNotEmpty()) add(ExtraValueType.TEMP_1 to temperatures1)
            }
        }
    }

    // x axis
    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(
            range = xAxisData.range,
            majorStep = xAxisData.tick,
        )
    }

    // y axis: one lane per non-empty value list, at least one lane
    val ySize = derivedStateOf { extraValues.value.size }
    // As in the drug chart, the range is at least 0..1 so the axis stays valid even with no lanes.
    val yRange by derivedStateOf { 0f..ySize.value.coerceAtLeast(1).toFloat() }
    val yAxisModel = rememberFloatLinearAxisModel(
        range = yRange,
        minimumMajorTickIncrement = 1f,
        minimumMajorTickSpacing = 10.dp,
        minorTickCount = 0,
    )

    // graph modifier
    val graphHeight by derivedStateOf { config.dimensions.extraValueLaneHeight * ySize.value }
    // The height is the per-lane height times the lane count. Example: 2 lanes of 20.dp give
    // 40.dp.
    val graphModifier = Modifier
        .fillMaxWidth()
        .height(graphHeight)

    // Koala Plot chart
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = graphModifier,
        xAxisLabels = { },
        xAxisTitle = { },
        yAxisLabels = { extraValuesYLabel(config, ySize, extraValues, it) },
        yAxisTitle = { },
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(3f, 3f),
                0f
            )
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        // The values are read from extraValues inside the graph content, so a change to the list
        // recomposes the annotations.
        extraValueAnnotations(extraValues, config)
    }
}

/**
 * The legend entries wrap onto new lines when the width runs out. Each line is centred, with 8.dp
 * between entries and 4.dp between lines.
 */
@Composable
private fun AnestheticReportLegendsView(
    showNIBP: Boolean,
    showHR: Boolean,
    showSPO2: Boolean,
    showTemperature: Boolean,
    showEtco2: Boolean,
    showRespRate: Boolean,
    showDrugInfusions: Boolean,
    drugNames: List<String>,
    config: AnestheticReportChartConfig,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        legendsContent(
            showNIBP = showNIBP,
            showHR = showHR,
            showSPO2 = showSPO2,
            showTemperature = showTemperature,
            showEtco2 = showEtco2,
            showRespRate = showRespRate,
            showDrugInfusions = showDrugInfusions,
            drugNames = drugNames,
            config = config,
        )
    }
}

/**
 * Lists every monitor event with its icon, local time and description, under an indented
 * "incidents:" title. Events of unknown, custom or missing type are numbered the same way as their
 * markers on the chart.
 */
@Composable
private fun AnestheticReportMonitorEventsView(
    monitorEvents: List<AnestheticReportMonitorEvent>,
    timeZone: TimeZone,
    config: AnestheticReportChartConfig
){
    // Events without a known type are numbered; the number is shown on their icon
    val unknownAndCustomEvents = derivedStateOf {
        // Only V1 events whose type is null, UNKNOWN or CUSTOM are kept, in their original order.
        // Their position in this list becomes their displayed number.
        monitorEvents.filter {
            when(it){
                is AnestheticReportMonitorEvent.V1 -> {
                    it.eventType == null || it.eventType == MonitorEventType.UNKNOWN || it.eventType == MonitorEventType.CUSTOM
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ){
        // The start padding is the Y label width plus 4.dp, which lines the title up with the text
        // of the rows below rather than with their icons.
        Text(
            text = stringResource(Res.string.incidents) + ":",
            modifier = Modifier
                .padding(start = config.dimensions.yLabelWidth + 4.dp)
        )
        // Every event gets a row, including known types, which are shown without a number.
        monitorEvents.forEach {
            when(it){
                is AnestheticReportMonitorEvent.V1 -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ){
                        // The match is made on measurement time, not on identity. Known-type
                        // events find no match and get -1. Two listed events with the same time
                        // both get the index of the first one.
                        val incidentNumber = unknownAndCustomEvents.value.indexOfFirst { v1Event ->
                            when(v1Event){
                                is AnestheticReportMonitorEvent.V1 -> v1Event.measurementTime == it.measurementTime
                            }
                        }
                        // The icon is given the Y label width, so the times in all rows start at
                        // the same x. Example: the third unknown or custom event has index 2 and
                        // shows "3".
                        it.icon(modifier = Modifier.width(config.dimensions.yLabelWidth), supportText = if (incidentNumber == -1) null else (incidentNumber + 1).toString(), config = config)
                        Text(
                            text = it.measurementTime.formatAsTime(timeZone, true),
                            style = config.typography.monitorEvent
                        )
                        Text(
                            text = it.eventDescription,
                            style = config.typography.monitorEvent
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws an event marker for the chart: the event icon at the top, then a vertical line that takes
 * all the height the caller's modifier leaves. The number it shows is found the same way as in the
 * incident list, so the chart and the list agree.
 */
@Composable
internal fun MonitorEventChartIndicatorView(
    modifier: Modifier,
    monitorEvent: AnestheticReportMonitorEvent,
    unknownAndCustomEvents: List<AnestheticReportMonitorEvent>,
    config: AnestheticReportChartConfig
) {
    val lineColor = config.colors.monitorEventLineIndicator
    val lineWidth = config.dimensions.monitorEventLindeIndicatorWidth

    val measurementTime = when (monitorEvent) {
        is AnestheticReportMonitorEvent.V1 -> monitorEvent.measurementTime
    }

    // This holds an index, not a count. It is -1 when the event is not an unknown or custom one,
    // or has no time match in that list.
    val unknownOrCustomCount =
        unknownAndCustomEvents.indexOfFirst {
            when (it) {
                is AnestheticReportMonitorEvent.V1 -> it.measurementTime == measurementTime
            }
        }

    // One-based position among the unknown and custom events, shown next to their icon
    val supportText = if (unknownOrCustomCount == -1) {
        null
    } else {
        (unknownOrCustomCount + 1).toString()
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        monitorEvent.icon(
            supportText = supportText,
            config = config
        )
        // weight(1f) makes the line fill the Column's height below the icon. The caller has to
        // give the Column a bounded height, or the line has nothing to fill.
        Box(
            modifier = Modifier
                .width(lineWidth)
                .weight(1f)
                .background(lineColor)
        )
    }
}

/**
 * Draws the icon for the event's type, aligned to the end and bottom of the given modifier's
 * width. Only the custom, unknown and untyped icon can carry supportText, as a number after the
 * icon.
 */
@Composable
private fun AnestheticReportMonitorEvent.icon(
    modifier: Modifier = Modifier,
    supportText: String?,
    config: AnestheticReportChartConfig,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom
    ) {
        when (val monitorEvent = this@icon) {
            is AnestheticReportMonitorEvent.V1 -> when (monitorEvent.eventType) {
                MonitorEventType.SURGERY_START -> config.icons.monitorEventSurgeryStart(
                    config.dimensions.monitorEventIconSize,
                    config.colors.monitorEventIcon
                )

                MonitorEventType.SURGERY_END -> config.icons.monitorEventSurgeryEnd(
                    config.dimensions.monitorEventIconSize,
                    config.colors.monitorEventIcon
                )

                MonitorEventType.DEATH -> config.icons.monitorEventDeath(
                    config.dimensions.monitorEventIconSize,
                    config.colors.monitorEventIcon
                )

                // CUSTOM, UNKNOWN and a null type share one icon. This is the same set that the
                // number lists filter on, so every numbered event can show its number.
                MonitorEventType.CUSTOM,
                MonitorEventType.UNKNOWN,
                null -> {
                    config.icons.monitorEventCustomAndUnknown(
                        config.dimensions.monitorEventIconSize,
                        config.colors.monitorEventIcon
                    )

                    if (supportText != null) {
                        Text(
                            text = supportText,
                            color = config.colors.monitorEventIcon,
                            style = config.typography.monitorEventIndicator
                        )
                    }
                }
            }
        }
    }
}

// Part of the anesthetic report chart view: the symbol composables used by the
// chart indicators, and the helpers that compute the time and value axis ranges.

@Composable
internal fun NibpSystolicSymbol(shape: Shape, color: Color, size: Dp) = Box(
    modifier = Modifier
        .size(size)
        .graphicsLayer(rotationZ = 180f)
        .clip(shape)
        .background(color)
)

/**
 * Draws the same shape as the systolic symbol but without the 180° rotation, so the two NIBP marks
 * are mirror images of each other vertically.
 */
@Composable
internal fun NibpDiastolicSymbol(shape: Shape, color: Color, size: Dp) = Box(
    modifier = Modifier
        .size(size)
        .clip(shape)
        .background(color)
)

/**
 * Draws an SpO2 point as a symbol outlined in the series colour. Its fill is the theme background
 * at half alpha, so grid lines show faintly through it. The value text is centred on top of the
 * symbol.
 */
@OptIn(ExperimentalKoalaPlotApi::class)
@Composable
internal fun Spo2ChartIndicatorView(
    modifier: Modifier = Modifier,
    value: String,
    symbolShape: Shape,
    symbolSize: Dp,
    color: Color,
    textStyle: TextStyle
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Symbol(
            shape = symbolShape,
            size = symbolSize,
            fillBrush = SolidColor(MaterialTheme.colorScheme.background.copy(alpha = 0.5f)),
            outlineBrush = SolidColor(color)
        )
        Text(
            text = value,
            color = color,
            style = textStyle
        )
    }
}

/**
 * Heart rate points are drawn as a solid symbol in the series colour, with no outline brush.
 */
@OptIn(ExperimentalKoalaPlotApi::class)
@Composable
internal fun HrvSymbol(symbolShape: Shape, color: Color, symbolSize: Dp) = Symbol(
    shape = symbolShape,
    size = symbolSize,
    fillBrush = SolidColor(color)
)

/**
 * Without a first data time the axis falls back to the ten minutes before now, with 1-minute
 * ticks, so an empty report still gets a valid range. Otherwise the tick depends on the span, and
 * both ends are rounded by findLowerBound and findUpperBound.
 */
fun calculateTimeAxis(firstDataTime: Long? = null, lastDataTime: Long? = null): TimeAxisData {
    if (firstDataTime == null) {
        val current = Clock.System.now()
        val visibleRange = LongRange(
            current.minus(10.minutes).toEpochMilliseconds(),
            current.toEpochMilliseconds()
        )
        return TimeAxisData(
            range = visibleRange,
            tick = 1.minutes
        )
    }

    // The span is forced to be at least 30 minutes, and a missing last time counts as the first.
    // Example: first = 0 and last = null give a lastTime of 1,800,000 ms, a 30-minute span and a
    // 5-minute tick.
    val lastTime = (lastDataTime ?: firstDataTime).coerceAtLeast(firstDataTime + 30.minutes.inWholeMilliseconds)

    // Time axis logic
    val duration = lastTime - firstDataTime
    // The largest threshold reached wins. Example: a span of 2 h 30 min passes the 2 h check, so
    // the tick is 20 minutes. Any span of 3 hours or more gets 30 minutes.
    val widthTick = when {
        duration >= 3.hours.inWholeMilliseconds -> 30.minutes
        duration >= 2.hours.inWholeMilliseconds -> 20.minutes
        duration >= 1.hours.inWholeMilliseconds -> 10.minutes
        else -> 5.minutes
    }

    // The same widthTick is used to round both ends and as the tick step, with 1 minute passed to
    // both bound helpers.
    return TimeAxisData(
        range = LongRange(
            findLowerBound(firstDataTime, widthTick, 1.minutes),
            findUpperBound(lastTime, widthTick, 1.minutes)
        ),
        tick = widthTick
    )
}

/**
 * With both values present, the range is padded by 10% of the span plus 1 on each side, then
 * widened out to multiples of 10. Otherwise it falls back to 0..1 with a tick of 1.
 */
fun calculateValuesRange(minValue: Float?, maxValue: Float?): FloatAxisData {
    if (minValue != null && maxValue != null) {
        // Value axis logic: ticks every 5, or every 10 when the range spans more than 100.
        val visibleValueRange = maxValue - minValue
        // Example: min 60 and max 120 give padding 6. The start is floor(53/10)·10 = 50 and the
        // end is ceil(127/10)·10 = 130. With equal values of 100 the padding is 0, and the range
        // becomes 90..110.
        val padding = visibleValueRange * 0.1f

        val rangeStart = floor((minValue - padding - 1) / 10f) * 10f
        val rangeEnd = ceil((maxValue + padding + 1) / 10f) * 10f

        // Ticks are 5 up to a span of 100 and 10 above it. Example: min 20 and max 200 give
        // padding 18 and a range of 0..220, which spans 220, so the tick is 10.
        val valueTick = if (rangeEnd - rangeStart > 100f) 10f else 5f

        return FloatAxisData(
            range = rangeStart..rangeEnd,
            tick = valueTick
        )
    }

    return FloatAxisData(
        range = 0f..1f,
        tick = 1f
    )
}

// Draws the bolus drug infusion cell and the Y axis label cells, together with the helpers
// that read their state values.

@Composable
internal fun BolusInfusionCell(
	config: AnestheticReportChartConfig,
	bolus: AnestheticReportDrugInfusion,
) {
	// A bolus label is the plain drug infusion icon followed by the amount, so it differs in icon
	// and colour from the label of a continuous infusion.
	Row(
		modifier = Modifier,
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically
	) {
		config.icons.drugInfusion(
			config.dimensions.drugInfusionIconSize,
			config.colors.drugInfusion
		)

		// The cast assumes the V1 variant. Every caller here passes an infusion that is already
		// matched as V1.
		Text(
			text = (bolus as AnestheticReportDrugInfusion.V1).amount,
			style = config.typography.drugAmount
		)
	}
}

/**
 * Draws the Y label for the drug lane whose floor is at this tick: the drug icon followed by the
 * drug's number. Both rows of a drug show the same number.
 */
@Composable
internal fun YAxisLabelCell(
	config: AnestheticReportChartConfig,
	ySize: State<Int>,
	processedDrugInfusions: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>,
	drugNames: State<List<String>>,
	position: Float,
) {
	// Empty label slot when there are no rows or for the extra position past the last row
	if (ySizeValue(ySize) == 0 || position.toInt() == ySizeValue(ySize)) {
		Box(modifier = Modifier.width(config.dimensions.yLabelWidth))
		return
	}
	// The tick value is truncated to an Int and used as the row index, so it only lines up when
	// the ticks fall on whole lanes, which the yAxisModel's step of 1 provides.
	val drugName = processedDrugInfusionsValue(processedDrugInfusions)[position.toInt()].first
	val indexOfDrugName = drugNamesValue(drugNames).indexOf(drugName)

	Row(
		modifier = Modifier.width(config.dimensions.yLabelWidth),
		horizontalArrangement = Arrangement.End,
		verticalAlignment = Alignment.Bottom
	) {
		config.icons.drugInfusion(
			config.dimensions.drugInfusionIconSize,
			config.colors.drugInfusion
		)

		// Rows are in reversed map order, so the number counts down from the list size. Example: a
		// map of A, B gives drugNames [B, A], so B shows 2 - 0 = 2 and A shows 2 - 1 = 1. This
		// matches the legend, which numbers A 1 and B 2.
		Text(
			text = (drugNamesValue(drugNames).size - indexOfDrugName).toString(),
			color = config.colors.drugInfusion,
			style = config.typography.drugInfusionIndicator
		)
	}
}

/**
 * Each of these reads State.value during the calling composable's composition, so that caller is
 * the one subscribed to the state.
 */
private fun processedDrugInfusionsValue(
	state: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>
) = state.value

private fun drugNamesValue(
	state: State<List<String>>
) = state.value

private fun ySizeValue(
	state: State<Int>
) = state.value

private fun yRangeValue(
	state: State<ClosedFloatingPointRange<Float>>
) = state.value

private fun graphHeightValue(
	state: State<Dp>
) = state.value.value

/**
 * Draws every row: each continuous infusion as a filled band within its lane with end markers and
 * a centred amount label, and each bolus as a label at its start time.
 */
@OptIn(ExperimentalKoalaPlotApi::class)
@Composable
private fun drugInfusionsContent(
    processedDrugInfusions: State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>,
    ySize: State<Int>,
    config: AnestheticReportChartConfig,
    annotationYOffset: Float,
    xYGraphScope: XYGraphScope<Long, Float>,
) {
    // index is the lane number, so lane i is drawn between y = i and y = i + 1 and lines up with
    // the grid and the Y labels.
    processedDrugInfusions.value.forEachIndexed { index, (_, values) ->
        // Infusions with a final time are continuous and drawn as an area over their duration
        values
            .filter {
                when (it) {
                    is AnestheticReportDrugInfusion.V1 -> it.finalTime != null
                }
            }
            .forEach { continuous ->
                when (continuous) {
                    is AnestheticReportDrugInfusion.V1 -> {
                        // Each continuous infusion keeps its own measured height, remembered by
                        // its position in the composition. It starts at 0, so the end markers have
                        // zero size until the first placement.
                        val plotHeight = remember {
                            mutableStateOf(0)
                        }
                        // The lane height in pixels is the plot height divided by the lane count,
                        // using integer division. Example: 290 px over 3 lanes gives 96.
                        val laneHeight = derivedStateOf {
                            plotHeight.value / ySize.value
                        }

                        // The two points at y = index + 1, with the baseline at index, fill
                        // exactly one lane between the start and end times at 30% alpha. The
                        // symbol lambda puts an end marker at both points. The non-null assertions
                        // on finalTime hold because of the filter just above.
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
                        // The bolus label is anchored bottom-left at its start time, so it extends
                        // to the right of the time and sits 0.2 of a lane above the lane floor.
                        xYGraphScope.XYAnnotation(
                            Point(
                                bolus.initialTime,
                                index.toFloat() + annotationYOffset,
                            ),
                            AnchorPoint.BottomLeft,
                        ) {
                            BolusInfusionCell(
                                config = config,
                                bolus = bolus,
                            )
                        }
                    }
                }
            }
    }
}

// Keeps the measured height of the plot area, in pixels.
private fun updatePlotHeight(plotHeight: MutableState<Int>, coordinates: LayoutCoordinates) {
    // This runs on every placement of the area plot, so a resized graph updates the lane heights
    // that the end markers read.
    plotHeight.value = coordinates.size.height
}

// Marker at each end of a continuous infusion area: a thin bar one lane high, drawn in the lower
// half of a box two lanes high so it hangs from the point down to the lane floor. The lane height
// is used as dp.
@Composable
private fun drugInfusionLaneLabel(
    config: AnestheticReportChartConfig,
    laneHeight: State<Int>,
    point: Point<Long, Float>,
) {
    // Example: a laneHeight of 40 gives a box 80.dp high with 40.dp of top padding, so the 2.dp
    // bar fills only its lower 40.dp.
    Box(
        modifier = Modifier
            .size(
                width = 2.dp,
                height = (laneHeight.value * 2.0f).dp
            )
            .padding(top = laneHeight.value.dp)
            .background(config.colors.continuousDrugInfusion)
    )
}

// Amount label of a continuous infusion: the continuous infusion icon followed by the amount.
@Composable
private fun continuousInfusionAnnotation(
    continuous: AnestheticReportDrugInfusion.V1,
    config: AnestheticReportChartConfig,
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        config.icons.continuousDrugInfusion(
            config.dimensions.drugInfusionIconSize,
            config.colors.continuousDrugInfusion
        )
        Text(
            text = continuous.amount,
            style = config.typography.drugAmount
        )
    }
}

/**
 * Shows a single extra value as text, formatted by the shared toString(1) helper in the
 * extra-value style.
 */
@Composable
private fun extraValueText(it: TimedValue<Float>, config: AnestheticReportChartConfig) {
    Text(
        text = it.value.toString(1),
        style = config.typography.extraValue,
    )
}

// Y-axis label for an extra-values row: an empty box for the padding rows,
// otherwise the row's icon followed by a sensor number for temperatures.
@Composable
private fun extraValuesYLabel(
  config: AnestheticReportChartConfig,
  ySize: State<Int>,
  extraValues: State<List<Pair<ExtraValueType, List<TimedValue<Float>>>>>,
  position: Float
) {
  // The tick value is truncated to a lane index, and lane i gets its label at its floor tick i.
  val index = position.toInt()
  // The top tick, equal to the lane count, and the case of no lanes both get an empty box of the
  // same width, so the graph's left edge stays aligned with the other charts.
  if (extraValuesYSize(ySize) == 0 || index == extraValuesYSize(ySize)) {
    Box(modifier = Modifier.width(config.dimensions.yLabelWidth))
    return
  }
  val (type, _) = extraValuesList(extraValues)[index]
  Row(
    modifier = Modifier.width(config.dimensions.yLabelWidth),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.Bottom,
  ) {
    // The first `when` picks the icon: both temperature lanes share the thermometer icon. The
    // second `when` adds "1" or "2" so the two sensors can be told apart.
    when (type) {
      ExtraValueType.TEMP_1,
      ExtraValueType.TEMP_2 -> {
        config.icons.temperature(config.dimensions.temperatureIconSize, config.colors.temperature)
      }
      ExtraValueType.ETCO2 -> {
        config.icons.etco2(config.dimensions.etco2IconSize, config.colors.etco2)
      }
      ExtraValueType.RESP_RATE -> {
        config.icons.respRate(config.dimensions.respRateIconSize, config.colors.respRate)
      }
    }
    when (type) {
      ExtraValueType.TEMP_1 -> Text(
        "1",
        style = config.typography.temperatureIndicator
      )
      ExtraValueType.TEMP_2 -> Text(
        "2",
        style = config.typography.temperatureIndicator
      )
      else -> Unit
    }
  }
}

@Composable
private fun XYGraphScope<Long, Float>.extraValueAnnotations(
  extraValues: State<List<Pair<ExtraValueType, List<TimedValue<Float>>>>>,
  config: AnestheticReportChartConfig
) {
  // Lane i's values sit at i + 0.5 with a right-middle anchor, so each text ends at its time and
  // is centred vertically in its lane.
  val values = extraValuesList(extraValues)
  values.forEachIndexed { index, (_, annotations) ->
    annotations.forEach { value ->
      // Each value sits in the vertical middle of its row
      XYAnnotation(
        Point(value.time, index + .5f),
        anchorPoint = AnchorPoint.RightMiddle
      ) {
        extraValueText(value, config)
      }
    }
  }
}

private fun extraValuesYSize(ySize: State<Int>) = ySize.value

private fun extraValuesList(
  extraValues: State<List<Pair<ExtraValueType, List<TimedValue<Float>>>>>
) = extraValues.value

/**
 * Builds the icon for a drug's legend entry, numbered index + 1 to match the number on that drug's
 * lanes.
 */
@Composable
private fun legendEntry(
  config: AnestheticReportChartConfig,
  index: Int
) {
  Row(
    verticalAlignment = Alignment.Bottom,
    horizontalArrangement = Arrangement.Start,
  ) {
    config.icons.drugInfusion(config.dimensions.drugInfusionIconSize, config.colors.drugInfusion)
    Text(
      text = (index + 1).toString(),
      color = config.colors.drugInfusion,
      style = config.typography.drugInfusionIndicator
    )
  }
}

/**
 * Every legend entry has a fixed row height from config, with the icon and then the title centred
 * vertically.
 */
@Composable
private fun legendItem(config: AnestheticReportChartConfig, icon: @Composable () -> Unit, title: String) {
    Row(
        modifier = Modifier
            .height(config.dimensions.legendHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        icon()
        Text(
            text = title,
            color = config.colors.legend,
            style = config.typography.legend
        )
    }
}

/**
 * These symbol lambdas each take the config and draw the same symbol that the matching chart
 * series uses, so the legend and the plot look identical.
 */
private val legendSpo2: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    // void sample to render circle without any value
    Spo2ChartIndicatorView(
        value = "",
        symbolShape = config.shapes.spo2,
        symbolSize = config.dimensions.spo2SymbolSize,
        color = config.colors.spo2,
        textStyle = config.typography.spo2
    )
}

private val legendHrv: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    HrvSymbol(
        symbolShape = config.shapes.hrv,
        color = config.colors.hrv,
        symbolSize = config.dimensions.hrvSymbolSize
    )
}

/**
 * As on the chart, systolic and diastolic share a shape and a colour and differ only in the
 * rotation applied inside NibpSystolicSymbol.
 */
private val legendNibpSystolic: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    NibpSystolicSymbol(
        shape = config.shapes.nibpSystolicAndDiastolic,
        color = config.colors.nibp,
        size = config.dimensions.nibpSystolicAndDiastolicSymbolSize
    )
}

private val legendNibpDiastolic: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    NibpDiastolicSymbol(
        shape = config.shapes.nibpSystolicAndDiastolic,
        color = config.colors.nibp,
        size = config.dimensions.nibpSystolicAndDiastolicSymbolSize
    )
}

/**
 * The mean mark is drawn by the config's nibpMean icon with its size, colour and line width,
 * instead of with a shape symbol.
 */
private val legendNibpMean: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.nibpMean(
        config.dimensions.nibpMeanIndicatorSize,
        config.colors.nibp,
        config.dimensions.nibpLineIndicatorWidth
    )
}

private val legendTemperature: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.temperature(config.dimensions.temperatureIconSize, config.colors.temperature)
}

private val legendEtco2: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.etco2(config.dimensions.etco2IconSize, config.colors.etco2)
}

private val legendRespRate: @Composable (AnestheticReportChartConfig) -> Unit = { config ->
    config.icons.respRate(config.dimensions.respRateIconSize, config.colors.respRate)
}

// Legend entries, one per series shown and one per drug, always in the order HR, SpO2, NIBP,
// temperature, EtCO2, respiration rate, then drugs. The drug numbers match the numbers on the
// drug infusion lanes.
@Composable
private fun legendsContent(
    showNIBP: Boolean,
    showHR: Boolean,
    showSPO2: Boolean,
    showTemperature: Boolean,
    showEtco2: Boolean,
    showRespRate: Boolean,
    showDrugInfusions: Boolean,
    drugNames: List<String>,
    config: AnestheticReportChartConfig,
) {
    // The order of these checks sets the order of the entries, whatever order the flags are passed
    // in.
    if (showHR) {
        legendItem(config, { legendHrv(config) }, stringResource(Res.string.hr))
    }
    if (showSPO2) {
        legendItem(config, { legendSpo2(config) }, stringResource(Res.string.spo2))
    }
    // NIBP adds three entries: systolic, the mean mark and diastolic.
    if (showNIBP) {
        legendItem(config, { legendNibpSystolic(config) }, stringResource(Res.string.systolic_p))
        legendItem(config, { legendNibpMean(config) }, stringResource(Res.string.mean_p))
        legendItem(config, { legendNibpDiastolic(config) }, stringResource(Res.string.diastolic_p))
    }
    if (showTemperature) {
        // A non-null temperatureLegendLabel in config replaces the default temperature title.
        legendItem(
            config,
            { legendTemperature(config) },
            config.temperatureLegendLabel ?: stringResource(Res.string.temperature)
        )
    }
    if (showEtco2) {
        legendItem(config, { legendEtco2(config) }, stringResource(Res.string.etco2))
    }
    if (showRespRate) {
        legendItem(config, { legendRespRate(config) }, stringResource(Res.string.respiration_rate))
    }
    if (showDrugInfusions) {
        // drugNames arrives in map order, so the position in this list plus one is the number
        // shown on that drug's lanes.
        drugNames.forEachIndexed { index, drugName ->
            legendItem(config, { legendEntry(config, index) }, drugName)
        }
    }
}
