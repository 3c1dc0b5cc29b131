/*
 * Draws the drug-infusion lanes of an anesthetic report chart inside a Koala Plot XY graph, with
 * one lane per group in a state-held list. Infusions without a final time get a "Start" badge at
 * their start time. Infusions with a final time are drawn as a filled band spanning their lane
 * between start and end, with a centred label giving the drug, its amount and sometimes a route
 * marker. The band measures its own placed height, and that value is divided into a per-lane pixel
 * height that sizes the lane's pill label. Every label composable puts the configured chart text
 * colour scheme under LocalMaterialTheme before drawing.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp

import io.github.koalaplot.core.line.AreaBaseline
import io.github.koalaplot.core.line.AreaPlot2
import io.github.koalaplot.core.style.AreaStyle
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.AnchorPoint
import io.github.koalaplot.core.xygraph.Point
import io.github.koalaplot.core.xygraph.XYAnnotation
import io.github.koalaplot.core.xygraph.XYGraphScope

import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion

/**
 * Draws a single-line "Continuous Infusions" pill against the lane's left edge, centred
 * vertically, tinted with the continuous-infusion colour at 40% alpha. Its height is 90% of the
 * lane's pixel height, so a 150 px lane gives a 135 px pill.
 */
@Composable
private fun InfusionLaneLabel(
    config: AnestheticReportChartConfig,
    laneHeight: () -> Int,
) {
    CompositionLocalProvider(LocalMaterialTheme provides config.colors.chartTextColorScheme) {
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier =
                    Modifier.height(
                            height = with(LocalDensity.current) { (laneHeight() * .9f).toDp() },
                        )
                        .padding(start = 2.dp)
                        .align(Alignment.CenterStart)
                        .background(
                            color = config.colors.continuousDrugInfusion.copy(alpha = .4f),
                            shape = RoundedCornerShape(size = 32.dp),
                        ),
            ) {
                Text(
                    modifier = Modifier.padding(horizontal = 6.dp).align(Alignment.Center),
                    text = buildAnnotatedString { append("Continuous Infusions") },
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Start badge for an open-ended infusion: a rounded box tinted with the continuous-infusion colour
 * at 30% alpha, holding an 18 dp icon and the italic word "Start ". The drug's fields only choose
 * the icon.
 */
@Composable
private fun InfusionAnnotationContent(
    config: AnestheticReportChartConfig,
    drugInfusion: AnestheticReportDrugInfusion.V1,
) {
    CompositionLocalProvider(LocalMaterialTheme provides config.colors.chartTextColorScheme) {
        Box(
            modifier =
                Modifier.padding(4.dp)
                    .background(
                        shape = MaterialTheme.shapes.medium,
                        color = config.colors.continuousDrugInfusion.copy(alpha = 0.3f),
                    )
                    .padding(vertical = 2.dp)
        ) {
            Row(
                modifier = Modifier.wrapContentSize().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The icon is picked from the infusion's administration route through
                // startsInhalationAgent and toAgentIcon.
                VetIcon(
                    startsInhalationAgent(drugInfusion.administrationRoute).toAgentIcon(),
                    size = 18.dp,
                )
                VetItalicText(
                    "Start ",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(4.dp),
                )
            }
        }
    }
}

/**
 * Label for an infusion with an end time: a 34 dp high pill tinted with the bolus colour at 40%
 * alpha. It shows the drug name and its amount per volume, formatted by
 * formatStandardAmountPerVolume, and may add a route marker.
 */
@Composable
private fun InfusionBolusLabel(
    bolusInfusion: AnestheticReportDrugInfusion.V1,
    config: AnestheticReportChartConfig,
) {
    CompositionLocalProvider(LocalMaterialTheme provides config.colors.chartTextColorScheme) {
        Box(
            modifier =
                Modifier.wrapContentSize()
                    .background(
                        shape = RoundedCornerShape(size = 32.dp),
                        color = config.colors.bolusDrugInfusion.copy(alpha = 0.4f),
                    )
                    .height(34.dp)
                    .padding(vertical = 5.dp)
                    .padding(horizontal = 4.dp)
        ) {
            VetItalicText(
                text =
                    buildAnnotatedString {
                        append(
                            "${bolusInfusion.drug.name} ${formatStandardAmountPerVolume(bolusInfusion.amountPerVolumeInActualUnits)}"
                        )
                        // The xor holds only when exactly one of intravenous and subcutaneous is
                        // offered by some configured device. If devices offer both routes, or
                        // neither, no marker is ever added.
                        if ((config
                                .deviceConfiguration
                                .values
                                .any {
                                    it.administrationRoutes.contains(AdministrationRoute.INTRAVENOUS)
                                }) xor
                                (config
                                    .deviceConfiguration
                                    .values
                                    .any {
                                        it.administrationRoutes.contains(
                                            AdministrationRoute.SUBCUTANEOUS
                                        )
                                    })
                        ) {
                            when (bolusInfusion.administrationRoute) {
                                AdministrationRoute.INTRAVENOUS -> {
                                    // This is the same test as the xor, narrowed to the
                                    // intravenous side. With devices offering only intravenous, an
                                    // intravenous infusion gets the intravenous marker; a
                                    // subcutaneous infusion in that setup falls to its own branch
                                    // and gets nothing.
                                    if (
                                        config.deviceConfiguration.values.any {
                                            it.administrationRoutes.contains(AdministrationRoute.INTRAVENOUS)
                                        } &&
                                            !config.deviceConfiguration.values.any {
                                                it.administrationRoutes.contains(
                                                    AdministrationRoute.SUBCUTANEOUS
                                                )
                                            }
                                    ) {
                                        append(
                                            parseResourcesAnnotatedString("(fig`intravenous`)", 23)
                                        )
                                    }
                                }
                                // Mirror of the intravenous case: the marker is appended only when
                                // subcutaneous is the sole route among the two offered by the
                                // devices.
                                AdministrationRoute.SUBCUTANEOUS -> {
                                    if (
                                        config.deviceConfiguration.values.any {
                                            it.administrationRoutes.contains(AdministrationRoute.SUBCUTANEOUS)
                                        } &&
                                            !config.deviceConfiguration.values.any {
                                                it.administrationRoutes.contains(
                                                    AdministrationRoute.INTRAVENOUS
                                                )
                                            }
                                    ) {
                                        append(
                                            parseResourcesAnnotatedString("(fig`subcutaneous`)", 23)
                                        )
                                    }
                                }
                                else -> {
                                    // noop
                                }
                            }
                        }
                    },
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * These small wrappers read and write the state objects' values. Reads made through them inside a
 * composition or a derivedStateOf block are still tracked as state reads.
 */
private fun readPlotHeight(plotHeight: MutableState<Int>) = plotHeight.value

private fun writePlotHeight(plotHeight: MutableState<Int>, value: Int) {
    plotHeight.value = value
}

private fun readLaneHeight(laneHeight: State<Int>) = laneHeight.value

/**
 * Renders the infusion lanes as an extension on XYGraphScope<Long, Float>, so x is a Long time and
 * y is a Float lane position. The list's position sets each group's lane, and its string key is
 * not used here. annotationYOffset lifts the badges and labels above each lane's base. ySizeState
 * is the count that the plot's pixel height is divided by to get one lane's height.
 */
internal class AnestheticReportDrugInfusionsChartViewLambda(
    private val processedDrugInfusionsState:
        State<List<Pair<String, List<AnestheticReportDrugInfusion>>>>,
    private val annotationYOffset: Float,
    private val config: AnestheticReportChartConfig,
    private val ySizeState: State<Int>,
) {

    @Composable
    operator fun XYGraphScope<Long, Float>.invoke() {
        // Reading the state's value here ties this composition to the list, so a new list redraws
        // every lane.
        val processedDrugInfusions = processedDrugInfusionsState.value

        // The group's index is its lane: lane i covers y from i to i + 1.
        processedDrugInfusions.forEachIndexed { index, (_, drugInfusions) ->
            val continuousInfusions =
                drugInfusions.filter {
                    when (it) {
                        is AnestheticReportDrugInfusion.V1 -> it.finalTime == null
                    }
                }

            // Each start badge is anchored by its bottom-left corner at the infusion's start time
            // and index + annotationYOffset, so it grows right and upward from that point.
            continuousInfusions.forEach { drugInfusion ->
                when (drugInfusion) {
                    is AnestheticReportDrugInfusion.V1 ->
                        XYAnnotation(
                            Point(x = drugInfusion.initialTime, y = index + annotationYOffset),
                            AnchorPoint.BottomLeft,
                        ) {
                            InfusionAnnotationContent(config = config, drugInfusion = drugInfusion)
                        }
                }
            }

            // Infusions with a final time get a filled band plus a centred label; the non-null
            // final time is what makes the !! below hold.
            val bolusInfusions =
                drugInfusions.filter {
                    when (it) {
                        is AnestheticReportDrugInfusion.V1 -> it.finalTime != null
                    }
                }

            bolusInfusions.forEach { bolusInfusion ->
                when (bolusInfusion) {
                    is AnestheticReportDrugInfusion.V1 -> {
                        // Created with remember inside the loop, so it keeps its slot by call
                        // position across recompositions. It starts at 0 until the band is placed.
                        val plotHeight = remember { mutableStateOf(0) }

                        // Pixel height of a single lane: plot height split over the y-axis size
                        val laneHeight = derivedStateOf { readPlotHeight(plotHeight) / ySizeState.value }

                        // With a placed plot height of 600 px and ySize 4, laneHeight is 150 px.
                        // Integer division truncates, so 601 px also gives 150, and a height still
                        // at 0 gives 0. The band is filled between the line y = index + 1 and the
                        // baseline y = index, using the continuous-infusion colour at 30% alpha.
                        AreaPlot2(
                            buildList {
                                // The two points share y = index + 1, so the top edge is flat from
                                // the start time to the end time.
                                add(Point(x = bolusInfusion.initialTime, y = index + 1f))
                                add(
                                    Point(
                                        x = bolusInfusion.finalTime!!,
                                        y = index + 1f,
                                    )
                                )
                            },
                            AreaBaseline.ConstantLine(index.toFloat()),
                            AreaStyle(
                                brush =
                                    SolidColor(
                                        value =
                                            config.colors.continuousDrugInfusion
                                    ),
                                alpha = .3f,
                            ),
                            Modifier.fillMaxWidth().onPlaced {
                                // Storing the placed height updates plotHeight, which recomputes
                                // laneHeight and resizes the pill in the lambda below.
                                writePlotHeight(plotHeight, it.size.height)
                            },
                            LineStyle(
                                brush =
                                    SolidColor(
                                        value =
                                            config.colors.continuousDrugInfusion
                                    ),
                            ),
                            {
                                // The pill is given a lambda, not a number, so the lane height is
                                // read when the pill is composed.
                                InfusionLaneLabel(config = config, laneHeight = { readLaneHeight(laneHeight) })
                            },
                        )
                        // Label sits centred over the infusion interval
                        XYAnnotation(
                            Point(
                                x =
                                    bolusInfusion.initialTime +
                                        ((bolusInfusion.finalTime!! - bolusInfusion.initialTime) / 2),
                                y = index + annotationYOffset,
                            ),
                            AnchorPoint.BottomCenter,
                        ) {
                            // The anchor x uses Long division: a start of 1000 and an end of 4001
                            // give 1000 + 3001 / 2 = 2500. The label is anchored by its bottom
                            // centre at index + annotationYOffset, the same height as the start
                            // badges.
                            InfusionBolusLabel(bolusInfusion = bolusInfusion, config = config)
                        }
                    }
                }
            }
        }
    }
}
