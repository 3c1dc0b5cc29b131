/*
 * Draws an anesthetic report as a vertical stack: a main vitals chart, an optional lane chart for
 * respiratory rate, EtCO2 and temperatures, and an optional legend row. The top-level composable
 * derives show flags from which input lists are non-empty and installs a theme built from the
 * config. It hands the same time-axis data and config to each chart so their horizontal scales
 * match. The lane chart gives each non-empty series its own horizontal band and sizes its y range
 * and pixel height from the band count. Legends are placed outside the optionally scrolling area,
 * so scrolling moves only the charts.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import kotlin.time.Duration
import vet.inpulse.core.models.report.anesthetic_record.TimedValue

/**
 * Graph title
 *
 * @property title  The title of the graph
 * @property alignment The alignment of the title
 * @property hAxisTitle The title for the horizontal axis
 * @property vAxisTitle The title for the vertical axis
 * @property color The color of the title
 * @property axisTitleColor The color of the axis titles
 * @property fontSize The font size of the title
 * @property axisTitleFontSize The font size of the axis titles
 * @property isItalic Whether the title is italicized
 * @property hasSlantedHAxisTitle Whether the horizontal axis title is slanted
 * @property contentModifier The unique modifier for the title
 */
@Stable
data class GraphTitle(
    val title: String? = null,
    val alignment: Alignment = Alignment.TopCenter,
    val hAxisTitle: String? = null,
    val vAxisTitle: String? = null,
    val color: Color = Color.Unspecified,
    val axisTitleColor: Color = Color.Unspecified,
    val fontSize: TextUnit = TextUnit.Unspecified,
    val axisTitleFontSize: TextUnit = TextUnit.Unspecified,
    val isItalic: Boolean = true,
    val hasSlantedHAxisTitle: Boolean = true,
    val contentModifier: Modifier = Modifier
)

/**
 * Reads as null wherever no provider supplies a value. Because it is a static local, changing the
 * provided value recomposes the whole provided subtree rather than tracking individual readers.
 */
internal val LocalHighlightedTime = staticCompositionLocalOf<Duration?> { null }

/**
 * Being non-restartable, this function has no recomposition scope of its own and is re-run only
 * when its caller recomposes.
 */
@Composable
@NonRestartableComposable
fun AnestheticReportChartView(
    xAxisData: TimeAxisData,
    heartRate: List<TimedValue<Float>>,
    spo2: List<TimedValue<Float>>,
    nibp: List<TimedValue<Float>>,
    temperatures1: List<TimedValue<Float>>,
    temperatures2: List<TimedValue<Float>>,
    etco2: List<TimedValue<Float>>,
    respRate: List<TimedValue<Float>>,
    config: AnestheticReportChartConfig,
    drugInfusions: List<DrugInfusions> = emptyList(),
    bolusEvents: List<DrugBolus> = emptyList(),
    extraEvents: List<TimedT<AnestheticEvent>> = emptyList(),
    modifier: Modifier = Modifier,
    showLegends: Boolean = true,
) {

    // The theme is remembered from colors and chart style, so it is rebuilt only when one of those
    // two changes.
    val theme = rememberChartTheme(config.colors, config.chartStyle)
    val showNIBP = nibp.isNotEmpty()
    val showTemperature = temperatures1.isNotEmpty()
    val showEtco2 = etco2.isNotEmpty()
    val showRespRate = respRate.isNotEmpty()
    // The drug legend entry appears if any infusion, bolus or extra event exists, even when only
    // extra events are present and there are no drug names.
    val showDrugInfusions = drugInfusions.isNotEmpty() ||
            bolusEvents.isNotEmpty() ||
            extraEvents.isNotEmpty()

    val scrollState = rememberScrollState()

    // This flag alone decides whether the second chart is composed at all.
    val hasExtraValues = showTemperature || showEtco2 || showRespRate

    LocalChartTheme(theme) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // This spacer has zero height but can take focus, so it acts as a focus target at the
            // top. The parent's spacedBy still puts a 16dp gap after it.
            Spacer(
                modifier = Modifier
                    .height(0.dp)
                    .fillMaxWidth()
                    .focusable()
            )

            // Main content area with optional scrolling
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .then(
                            if (config.maxHeight != null) {
                                // Caps the chart column's height; without a cap it grows to fit
                                // both charts.
                                Modifier.heightIn(max = config.maxHeight)
                            } else {
                                Modifier
                            }
                        )
                        .then(
                            if (config.allowScrollContent) {
                                // This is applied after heightIn, so the capped height becomes the
                                // viewport and the charts scroll inside it. Without this, content
                                // taller than the cap is not scrollable.
                                Modifier.verticalScroll(scrollState)
                            } else {
                                Modifier
                            }
                        ),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {

                // Main EF Chart
                AnestheticReportMainChartView(
                    xAxisData = xAxisData,
                    heartRate = heartRate,
                    spo2 = spo2,
                    nibp = nibp,
                    config = config,
                    drugInfusions = drugInfusions,
                    bolusEvents = bolusEvents,
                    extraEvents = extraEvents
                )

                // When this is false, the extra-values chart and its spacing slot are omitted
                // entirely.
                if (hasExtraValues) {
                    // Temperature & etco2 & resp rate Chart
                    AnestheticReportExtraValuesChartView(
                        xAxisData = xAxisData,
                        temperatures1 = temperatures1,
                        temperatures2 = temperatures2,
                        etco2 = etco2,
                        respRate = respRate,
                        config = config
                    )
                }
            }

            // Drug names are infusion names followed by bolus drug names. They are concatenated as
            // is, so a drug given both ways appears twice in the list passed on.
            if (showLegends) {
                // Common Legends (outside scroll area)
                AnestheticReportLegendsView(
                    showNIBP = showNIBP,
                    showHR = heartRate.isNotEmpty(),
                    showSPO2 = spo2.isNotEmpty(),
                    showTemperature = showTemperature,
                    showEtco2 = showEtco2,
                    showRespRate = showRespRate,
                    showDrugInfusions = showDrugInfusions,
                    drugNames = drugInfusions.map { it.drugName } + bolusEvents.map { it.drug.drugName },
                    config = config
                )
            }
        }
    }
}

/**
 * Stacks each non-empty extra series in its own lane on a shared time axis, with the y axis
 * counting lanes rather than measured values.
 */
@Composable
private fun AnestheticReportExtraValuesChartView(
    xAxisData: TimeAxisData,
    temperatures1: List<TimedValue<Float>>,
    temperatures2: List<TimedValue<Float>>,
    etco2: List<TimedValue<Float>>,
    respRate: List<TimedValue<Float>>,
    config: AnestheticReportChartConfig
) {
    // Build available series
    val extraValues by remember(temperatures1, temperatures2, etco2, respRate) {
        // The list is recomputed only when one of the four input lists changes, because it is
        // remembered with those lists as keys.
        derivedStateOf {
            // List order fixes each series' lane index, and empty series are skipped so the lanes
            // stay contiguous. For example, with only EtCO2 and temperature 1 present, EtCO2 gets
            // index 0 and temperature 1 gets index 1.
            buildList {
                if (respRate.isNotEmpty()) {
                    add(ExtraValueType.RESP_RATE to respRate)
                }
                if (etco2.isNotEmpty()) {
                    add(ExtraValueType.ETCO2 to etco2)
                }
                if (temperatures2.isNotEmpty()) {
                    add(ExtraValueType.TEMP_2 to temperatures2)
                }
                if (temperatures1.isNotEmpty()) {
                    add(ExtraValueType.TEMP_1 to temperatures1)
                }
            }
        }
    }

    // Time X axis
    val xAxisModel = remember(xAxisData) {
        // The time axis model is rebuilt only when xAxisData changes.
        KoalaTimeAxisModel(xAxisData.range, tick = xAxisData.tick)
    }

    val ySize by derivedStateOf { extraValues.size }
    val yRange by derivedStateOf {
        // With no series, the range becomes 0..1 instead of the empty 0..0. With three series it
        // is 0..3, one unit per lane.
        val size = ySize.coerceAtLeast(1)
        0f..size.toFloat()
    }
    // A minimum major increment of 1 keeps ticks on whole lane boundaries, and turning off minor
    // ticks leaves only the lane dividers.
    val yAxisModel = rememberFloatLinearAxisModel(
        range = yRange,
        minimumMajorTickIncrement = 1f,
        minimumMajorTickSpacing = 10.dp,
        minorTickCount = 0
    )
    // One lane per series
    val graphHeight by derivedStateOf {
        // The height is lane height times lane count. For example, three series give three lane
        // heights, and zero series give a zero-height graph.
        with(config.dimensions) {
            extraValueLaneHeight * ySize
        }
    }
    // Axis titles are empty, and only dashed horizontal major grid lines are drawn, so the dashes
    // mark the lane boundaries. Tick labels come from helpers that turn axis positions into text
    // using the series list and lane count.
    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier
            .fillMaxWidth()
            .height(graphHeight),
        xAxisLabels = {
            Text(getXAxisLabel(it))
        },
        xAxisTitle = {},
        yAxisLabels = {
            Text(getYAxisLabel(config, it, ySize, extraValues))
        },
        yAxisTitle = {},
        horizontalMajorGridLineStyle = LineStyle(
            brush = SolidColor(config.colors.gridLine),
            pathEffect = PathEffect.dashPathEffect(
                intervals = floatArrayOf(3f, 3f),
                phase = 0f
            )
        ),
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null
    ) {
        // The series are drawn inside the graph scope, so they share its x and y axis models.
        extraValuesOverlay(extraValues, config, this)
    }
}

/**
 * Lays out the legend entries for whichever series and drugs the caller marked as present.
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
    config: AnestheticReportChartConfig
) {
    // Entries wrap onto extra rows when they do not fit on one. Each row is centered, with 8dp
    // between entries and 4dp between rows.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        LegendEntries(
            showHR = showHR,
            showSPO2 = showSPO2,
            showNIBP = showNIBP,
            showTemperature = showTemperature,
            showEtco2 = showEtco2,
            showRespRate = showRespRate,
            showDrugInfusions = showDrugInfusions,
            drugNames = drugNames,
            config = config
        )
    }
}
