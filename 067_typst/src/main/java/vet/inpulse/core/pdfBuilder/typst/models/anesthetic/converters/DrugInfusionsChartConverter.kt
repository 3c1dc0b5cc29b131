/*
 * Lays out the drug infusions chart as horizontal lanes, starting at yOffSet, with one block per
 * drug in the map's iteration order. A drug's block has a continuous sub-lane, a bolus sub-lane,
 * or both, each laneHeight tall. A V1 infusion without a finalTime is a bolus, drawn as an
 * eye-dropper icon followed by its amount. Any other V1 infusion is drawn as a box from its
 * initial time to its final time, with the amount centred inside. timeAxis.timeToX maps every time
 * to an x position, and each drug's droplet icon uses the subscript index+1 that the legend also
 * uses.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDrugInfusion
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.DrugInfusionsChartTypst
import vet.inpulse.core.pdfBuilder.typst.utils.toUnicodeSubscript

/**
 * Returns null when there are no drugs. The chart's total height is not passed in and follows from
 * the number of sub-lanes times laneHeight.
 */
internal fun AnestheticReportPage.ChartData.V1.toDrugInfusionsChart(
    timeAxis: TimeAxis,
    xOffset: Float,
    yOffSet: Float,
    width: Float,
    laneHeight: Float,
    fontSize: Int,
): DrugInfusionsChartTypst.V1? {
    if (drugInfusions.isEmpty()) return null

    val xEnd = xOffset + width
    val gridColor = colors.gridLine.asHtmlString()
    val drugColor = colors.drug.asHtmlString()
    val continuousColor = colors.continuousDrug.asHtmlString()

    fun isBolus(infusion: AnestheticReportDrugInfusion) =
        infusion is AnestheticReportDrugInfusion.V1 && infusion.finalTime == null

    // One lane for boluses and one for continuous infusions, if the drug has any of them
    fun lanesCount(infusions: List<AnestheticReportDrugInfusion>) = listOf(
        infusions.any { isBolus(it) },
        infusions.any { !isBolus(it) },
    ).count { it }

    // For example, drug A with both kinds (2 sub-lanes) and drug B with only boluses (1) give 3
    // sub-lanes. With yOffSet 0 and laneHeight 5, that makes yEnd 15.
    val totalLanesCount = drugInfusions.values.sumOf { infusions -> lanesCount(infusions) }
    val yEnd = yOffSet + totalLanesCount * laneHeight
    // This running count is shared across the mapIndexed calls, so each drug's position depends on
    // all the drugs before it in map order.
    var currentLane = 0

    // Drugs are stacked upwards starting from the bottom of the chart
    val lanes = drugInfusions.entries.mapIndexed { index, (_, infusions) ->
        val laneCount = lanesCount(infusions)
        val laneYHeight = laneCount * laneHeight
        currentLane += laneCount
        // Continuing the example, drug A moves currentLane to 2, which gives laneYStart 15-10=5
        // and laneYEnd 15. Drug B then moves it to 3 and gets 0..5, so the first drug ends up
        // lowest.
        val laneYStart = yEnd - currentLane * laneHeight
        val laneYEnd = laneYStart + laneYHeight
        val laneCenterY = laneYStart + laneYHeight / 2f

        // Continuous infusions take the first lane; boluses go below them when both are present
        val hasContinuous = infusions.any { !isBolus(it) }
        val continuousLaneYStart = laneYStart
        // For drug A (laneYStart 5), the continuous sub-lane spans 5..10 and the bolus sub-lane
        // spans 10..15. A drug with only boluses uses laneYStart directly.
        val bolusLaneYStart = if (hasContinuous) laneYStart + laneHeight else laneYStart

        val boluses = mutableListOf<DrugInfusionsChartTypst.BolusMark.V1>()
        val continuousMarks = mutableListOf<DrugInfusionsChartTypst.ContinuousMark.V1>()

        for (infusion in infusions) {
            // Only the V1 variant is matched here, so any other infusion type adds no mark.
            when (val infusion = infusion) {
                is AnestheticReportDrugInfusion.V1 -> {
                    val infXStart = timeAxis.timeToX(infusion.initialTime, xOffset, width)
                    val isContinuous = infusion.finalTime != null
                    val infLaneStart = if (isContinuous) continuousLaneYStart else bolusLaneYStart
                    val infLaneYCenter = infLaneStart + laneHeight / 2f

                    if (isContinuous) {
                        // The !! cannot throw here, because isContinuous was just derived from
                        // finalTime being non-null.
                        val infXEnd = timeAxis.timeToX(infusion.finalTime!!, xOffset, width)
                        // The amount label sits at the horizontal midpoint of the box, so a box
                        // from x 20 to x 60 puts the label at x 40.
                        val infXWidth = infXEnd - infXStart
                        continuousMarks.add(
                            DrugInfusionsChartTypst.ContinuousMark.V1(
                                border = Border.V1(
                                    start = Coordinate(infXStart, infLaneStart),
                                    end = Coordinate(infXEnd, infLaneStart + laneHeight),
                                    color = continuousColor,
                                    thickness = 0.3f,
                                ),
                                label = ReportLabelTypst.V1(
                                    text = infusion.amount,
                                    x = infXStart + infXWidth / 2f,
                                    y = infLaneYCenter,
                                    fontSize = fontSize,
                                    anchor = "center",
                                    color = drugColor,
                                ),
                            ),
                        )
                    } else {
                        // The icon is west-anchored at the start time. The amount label starts
                        // (fontSize+1) points further right, converted with ptToMm (9 pt for
                        // fontSize 8), so the text clears the icon.
                        boluses.add(
                            DrugInfusionsChartTypst.BolusMark.V1(
                                icon = ReportFontIconTypst.V1(
                                    fontName = ReportFontIconTypst.FontName.FontAwesome,
                                    unicode = ReportFontIconTypst.FontAwesomeIconUnicode.EyeDropper.unicode,
                                    x = infXStart,
                                    y = infLaneYCenter,
                                    size = fontSize,
                                    anchor = "west",
                                    color = drugColor,
                                ),
                                label = ReportLabelTypst.V1(
                                    text = infusion.amount,
                                    x = infXStart + (fontSize + 1).ptToMm(),
                                    y = infLaneYCenter,
                                    fontSize = fontSize,
                                    anchor = "west",
                                    color = drugColor,
                                ),
                            ),
                        )
                    }
                }
            }
        }

        // The lane icon sits in the left margin, fontSize points plus 1 to the left of xOffset,
        // and is vertically centred on the whole drug block. The dashed border outlines the full
        // block across the chart width.
        DrugInfusionsChartTypst.DrugLane.V1(
            icon = ReportFontIconTypst.V1(
                fontName = ReportFontIconTypst.FontName.FontAwesome,
                unicode = ReportFontIconTypst.FontAwesomeIconUnicode.Droplet.unicode +
                    (index + 1).toUnicodeSubscript(),
                x = xOffset - fontSize.ptToMm() - 1f,
                y = laneCenterY,
                size = fontSize,
                anchor = "west",
                color = drugColor,
            ),
            border = Border.V1(
                start = Coordinate(xOffset, laneYStart),
                end = Coordinate(xEnd, laneYEnd),
                color = gridColor,
                thickness = 0.4f,
                stroke = "densely-dashed",
            ),
            boluses = boluses,
            continuousInfusions = continuousMarks,
        )
    }

    // The outer border encloses every lane, from yOffSet down to the computed yEnd.
    return DrugInfusionsChartTypst.V1(
        border = Border.V1(start = Coordinate(xOffset, yOffSet), end = Coordinate(xEnd, yEnd), color = gridColor),
        lanes = lanes,
    )
}
