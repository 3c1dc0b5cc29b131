/*
 * Builds the legend for an anesthetic chart page from its chart data. Each series that has data
 * and a configured label adds one entry, which pairs a marker drawn in the series color with the
 * label text. The entries come in a fixed order: HRV, SpO2, the three NIBP values, EtCO2,
 * respiratory rate, temperatures 1 and 2, and then one entry per drug. Each drug's droplet icon
 * carries the subscript index+1, the same numbering that the drug lanes in toDrugInfusionsChart
 * use, so the legend and the lanes line up.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import kotlin.math.roundToInt
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.typst.models.ChartMarkerTypst
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.ChartLegendTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.LegendEntryTypst
import vet.inpulse.core.pdfBuilder.typst.utils.toUnicodeSubscript

/**
 * Returns null when there is no section label or when no entry survives. fontSize sizes the font
 * icons, while markerSize is used only for the three NIBP shapes.
 */
fun AnestheticReportPage.ChartData.V1.toChartLegend(
    xOffset: Float,
    yOffset: Float,
    width: Float,
    fontSize: Int,
    markerSize: Float,
): ChartLegendTypst.V1? {
    // The legend is only drawn when a section label is provided
    val title = labels.legendSectionLabel ?: return null

    val entries = mutableListOf<LegendEntryTypst.V1>()

    // hrv is checked one level deeper, so an hrv made only of empty inner series adds no entry.
    // Its circle and the SpO2 square use fixed sizes rather than markerSize.
    labels.hrvLegendLabel
        ?.takeIf { hrv.any { it.isNotEmpty() } }
        ?.let { label -> entries.add(legendEntry(ChartMarkerTypst.Circle(colors.hrv.asHtmlString(), 0.9f), label)) }

    labels.spo2LegendLabel
        ?.takeIf { spo2.isNotEmpty() }
        ?.let { label -> entries.add(legendEntry(ChartMarkerTypst.Square(colors.spo2.asHtmlString(), 2.5f), label)) }

    val nibpColor = colors.nibp.asHtmlString()
    // The three NIBP entries share one color and all depend on nibpResults. Each label is optional
    // on its own, so a missing mean label drops only the cross.
    if (nibpResults.isNotEmpty()) {
        labels.nibpSystolicLegendLabel?.let { label ->
            entries.add(legendEntry(ChartMarkerTypst.TriangleDown(nibpColor, markerSize), label))
        }
        labels.nibpMeanLegendLabel?.let { label ->
            entries.add(legendEntry(ChartMarkerTypst.Cross(nibpColor, markerSize), label))
        }
        labels.nibpDiastolicLegendLabel?.let { label ->
            entries.add(legendEntry(ChartMarkerTypst.TriangleUp(nibpColor, markerSize), label))
        }
    }

    // The CO2 icon is drawn at 1.5 times the font size and rounded, so fontSize 8 gives size 12.
    if (etco2.isNotEmpty()) {
        labels.etco2Label?.let { label ->
            entries.add(
                legendEntry(
                    ChartMarkerTypst.FontIcon(
                        fontName = ReportFontIconTypst.FontName.MaterialOutlined,
                        unicode = ReportFontIconTypst.MaterialIconUnicode.CO2.unicode,
                        color = colors.etco2.asHtmlString(),
                        size = (fontSize * 1.5f).roundToInt(),
                    ),
                    label,
                ),
            )
        }
    }

    if (respRate.isNotEmpty()) {
        labels.respRateLabel?.let { label ->
            entries.add(
                legendEntry(
                    ChartMarkerTypst.FontIcon(
                        fontName = ReportFontIconTypst.FontName.FontAwesome,
                        unicode = ReportFontIconTypst.FontAwesomeIconUnicode.Lungs.unicode,
                        color = colors.respRate.asHtmlString(),
                        size = fontSize,
                    ),
                    label,
                ),
            )
        }
    }

    // Both temperature series share colors.temperature, so only the subscript 1 or 2 tells their
    // icons apart.
    if (temperatures1.isNotEmpty()) {
        labels.temperature1Label?.let { label ->
            entries.add(
                legendEntry(
                    ChartMarkerTypst.FontIcon(
                        fontName = ReportFontIconTypst.FontName.FontAwesome,
                        unicode = ReportFontIconTypst.FontAwesomeIconUnicode.TemperatureHalf.unicode +
                            1.toUnicodeSubscript(),
                        color = colors.temperature.asHtmlString(),
                        size = fontSize,
                    ),
                    label,
                ),
            )
        }
    }

    if (temperatures2.isNotEmpty()) {
        labels.temperature2Label?.let { label ->
            entries.add(
                legendEntry(
                    ChartMarkerTypst.FontIcon(
                        fontName = ReportFontIconTypst.FontName.FontAwesome,
                        unicode = ReportFontIconTypst.FontAwesomeIconUnicode.TemperatureHalf.unicode +
                            2.toUnicodeSubscript(),
                        color = colors.temperature.asHtmlString(),
                        size = fontSize,
                    ),
                    label,
                ),
            )
        }
    }

    // The map key itself becomes the entry text, with no label lookup. Entries follow the map's
    // iteration order, so index 0 gets subscript 1, which must match the lane numbering in
    // toDrugInfusionsChart.
    if (drugInfusions.isNotEmpty()) {
        val drugColor = colors.drug.asHtmlString()
        drugInfusions.keys.forEachIndexed { index, drugName ->
            entries.add(
                legendEntry(
                    ChartMarkerTypst.FontIcon(
                        fontName = ReportFontIconTypst.FontName.FontAwesome,
                        unicode = ReportFontIconTypst.FontAwesomeIconUnicode.Droplet.unicode +
                            (index + 1).toUnicodeSubscript(),
                        color = drugColor,
                        size = fontSize,
                    ),
                    drugName,
                ),
            )
        }
    }

    // This keeps a titled but empty legend from being returned when every series is empty or
    // unlabelled.
    if (entries.isEmpty()) return null

    // The coordinate is the horizontal middle of the given span at its top edge. For example,
    // xOffset 10 and width 180 give x 100, which is paired with the "north" and "center" strings.
    return ChartLegendTypst.V1(
        entries,
        Coordinate(xOffset + (width / 2f), yOffset),
        width,
        "north",
        "center",
    )
}

private fun legendEntry(marker: ChartMarkerTypst, text: String) =
    LegendEntryTypst.V1(marker = marker, text = text)
