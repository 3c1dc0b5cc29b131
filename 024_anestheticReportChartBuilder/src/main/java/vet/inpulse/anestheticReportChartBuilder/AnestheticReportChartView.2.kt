package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.style.LineStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion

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
    val processedDrugInfusions by remember(drugInfusions) {
        derivedStateOf {
            buildList {
                // Reversing the map order changes which drug is drawn first; a drug with both
                // kinds gets two adjacent entries under the same name, continuous before bolus.
                drugInfusions.toList().reversed().forEach { (drugName, infusions) ->
                    // Add continuous infusions (T)
                    val continuous = infusions.filter {
                        // The when must list every AnestheticReportDrugInfusion subtype; a record
                        // counts as continuous only when it has a finalTime.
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

    // Because names repeat for drugs with both lane kinds, distinct keeps each name once for label
    // lookups.
    val drugNames by derivedStateOf {
        processedDrugInfusions.map { it.first }.distinct()
    }


    // X-axis: time
    val xAxisModel = remember(xAxisData) {
        KoalaTimeAxisModel(
            timeRange = xAxisData.range,
            minorTickInterval = xAxisData.tick
        )
    }

    // Y-axis: Categories based on infusion rows
    val ySize by derivedStateOf { processedDrugInfusions.size }

    val yRange by derivedStateOf {
        // With no lanes the range still spans 0..1, so the axis model never gets an empty range.
        val safeYSize = ySize.coerceAtLeast(1)
        0f..safeYSize.toFloat()
    }

    val yAxisModel = rememberFloatLinearAxisModel(yRange, minimumMajorTickIncrement = 1f, minimumMajorTickSpacing = 10.dp, minorTickCount = 0)

    // Calculate dynamic height: row height * row count
    val graphHeight by derivedStateOf {
        // With no lanes this height is zero, so the graph takes no vertical space even though the
        // axis range is 0..1.
        config.dimensions.drugInfusionLaneHeight * ySize
    }

    // This offset is passed to the name labels layer to nudge labels within their lane.
    val annotationYOffset = 0.2f

    val gridLineStyle = LineStyle(
        brush = SolidColor(config.colors.gridLine),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 3f), 0f)
    )

    XYGraph(
        xAxisModel = xAxisModel,
        yAxisModel = yAxisModel,
        modifier = Modifier.fillMaxWidth().height(graphHeight),
        xAxisLabels = { },
        xAxisTitle = { },
        yAxisLabels = { y ->
            // Lanes are laid out bottom-up, so the top lane belongs to the first entry.
            val index = ySize - 1 - y.toInt()
            val drugName = processedDrugInfusions.getOrNull(index)?.first
            if (drugName != null && drugName in drugNames) {
                BasicText(
                    text = drugName,
                    modifier = Modifier.height(config.dimensions.drugInfusionLaneHeight)
                )
            }
        },
        yAxisTitle = { },
        horizontalMajorGridLineStyle = gridLineStyle,
        horizontalMinorGridLineStyle = null,
        verticalMajorGridLineStyle = null,
        verticalMinorGridLineStyle = null,
    ) {
        AnestheticReportDrugNameLabelsLayer(
            drugNames = processedDrugInfusions.map { it.first }.distinct(),
            config = config,
            annotationYOffset = annotationYOffset
        )

        // Each lane's records are placed at the same y, so all markers for one lane line up on one
        // row.
        processedDrugInfusions.forEachIndexed { index, (_, infusions) ->
            infusions.forEach { rec ->
                val record = rec.asV1 ?: return@forEach
                val startTime = record.startedAt
                val endTime = record.finalTime

                // An invalid record (negative volume, or an end before its start) stops drawing
                // the rest of its whole lane, not just that record, because the return targets
                // forEachIndexed.
                if (record.volume < 0 || endTime != null && endTime < startTime
                ) return@forEachIndexed

                // Lane centres count down from the top: with 3 lanes, index 0 sits at 2.5, index 1
                // at 1.5 and index 2 at 0.5, matching the label order in yAxisLabels.
                val yCategory = ySize - index - 0.5f


                if (endTime != null) {
                    // The start-volume label is shifted 10 time units earlier so it sits just left
                    // of the bar instead of over its start.
                    AnestheticReportMarker(
                        point = ourLineStyle(
                            startTime - 10,
                            yCategory,
                            record.volume
                        ),
                        config = config,
                        label = record.volume.toString(),
                    )
                    // When altaera is set, an active-range marker replaces both the end label and
                    // the plain line range.
                    if (record.altaera) {
                        AnestheticReportActiveRangeMarker(
                            startTime = startTime,
                            endTime = endTime,
                            yCategory = yCategory,
                            record = record,
                            config = config,
                            dummyActiveTimeOffset = 10
                        )
                    } else {
                        // The matching end label is shifted 10 units past the end, mirroring the
                        // start label.
                        AnestheticReportMarker(
                            point = ourLineStyle(
                                endTime + 10,
                                yCategory,
                                record.volume
                            ),
                            config = config,
                            label = record.volume.toString(),
                        )
                        AnestheticReportLineRangeMarker(
                            startTime = startTime,
                            endTime = endTime,
                            yCategory = yCategory,
                            record = record,
                            config = config,
                            dummyActiveTimeOffset = 10,
                            showInnerMarkers = false
                        )
                    }
                } else {
                    // Bolus (C)
                    AnestheticReportMarker(
                        point = ourLineStyle(
                            startTime,
                            yCategory,
                            record.volume
                        ),
                        config = config,
                        label = record.volume.toString(),
                    )
                }
            }
        }
    }
}
