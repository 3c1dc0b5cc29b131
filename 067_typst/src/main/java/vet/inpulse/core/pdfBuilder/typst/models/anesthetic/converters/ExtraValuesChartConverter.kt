/*
 * Turns the page chart data's temperature, EtCO2 and respiratory-rate series into a bordered chart
 * with one dashed lane per non-empty series. toExtraValuesChart first calls buildActiveSignals,
 * which decides which lanes exist and in what order. It then sizes the outer border from the lane
 * count and places each lane's icon to the left of the chart. buildAnnotations turns each series
 * into value labels at that lane's vertical centre.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import kotlin.math.roundToInt

import vet.inpulse.core.models.report.anesthetic_record.TimedValue
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.typst.models.Border
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.ExtraValuesChartTypst
import vet.inpulse.core.pdfBuilder.typst.utils.toUnicodeSubscript

internal fun AnestheticReportPage.ChartData.V1.toExtraValuesChart(
    timeAxis: TimeAxis,
    xOffset: Float,
    yOffSet: Float,
    width: Float,
    laneHeight: Float,
    fontSize: Int,
): ExtraValuesChartTypst.V1? {
    // Icon sizes come from the label font size, so icons and values scale together.
    val activeSignals = buildActiveSignals(defaultIconSize = fontSize)
    // Returning null when every series is empty lets the caller leave out the whole chart rather
    // than draw an empty border.
    if (activeSignals.isEmpty()) return null

    val xEnd = xOffset + width
    // Height grows only with the number of non-empty series; for example, yOffSet 10, laneHeight 5
    // and three signals give yEnd 25.
    val yEnd = yOffSet + activeSignals.size * laneHeight
    val gridColor = colors.gridLine.asHtmlString()

    return ExtraValuesChartTypst.V1(
        border = Border.V1(
            start = Coordinate(x = xOffset, y = yOffSet),
            end = Coordinate(x = xEnd, y = yEnd),
            color = gridColor
        ),
        lanes = activeSignals.mapIndexed { index, signal ->
            // Lanes are stacked upwards from the bottom edge of the chart.
            val laneTop = yEnd - (index + 1) * laneHeight
            // With yEnd 25 and laneHeight 5, index 0 gets top 20 and centre 22.5, while index 2
            // gets top 10, which equals yOffSet.
            val laneCenter = laneTop + laneHeight / 2f

            ExtraValuesChartTypst.ExtraValueLane.V1(
                icon = ReportFontIconTypst.V1(
                    fontName = signal.iconFontName,
                    unicode = signal.iconUnicode,
                    x = xOffset - signal.iconSize.ptToMm() - 1f,
                    y = laneCenter,
                    size = signal.iconSize,
                    anchor = "west",
                    color = signal.color
                ),
                border = Border.V1(
                    start = Coordinate(x = xOffset, y = laneTop),
                    end = Coordinate(x = xEnd, y = laneTop + laneHeight),
                    color = gridColor,
                    thickness = 0.4f,
                    stroke = "densely-dashed"
                ),
                annotations = buildAnnotations(
                    points = signal.points,
                    timeAxis = timeAxis,
                    xStart = xOffset,
                    xEnd = xEnd,
                    yCenter = laneCenter,
                    color = signal.color,
                    fontSize = fontSize
                )
            )
        }
    )
}

private fun AnestheticReportPage.ChartData.V1.buildActiveSignals(
    defaultIconSize: Int,
): List<ExtraValueSignal> = buildList {
    val activeColors = colors

    if (temperatures1.isNotEmpty()) {
        add(
            ExtraValueSignal(
                iconFontName = ReportFontIconTypst.FontName.FontAwesome,
                iconUnicode = ReportFontIconTypst.FontAwesomeIconUnicode.TemperatureHalf.unicode +
                    1.toUnicodeSubscript(),
                iconSize = defaultIconSize,
                color = activeColors.temperature.asHtmlString(),
                points = temperatures1
            )
        )
    }
    if (temperatures2.isNotEmpty()) {
        add(
            ExtraValueSignal(
                iconFontName = ReportFontIconTypst.FontName.FontAwesome,
                iconUnicode = ReportFontIconTypst.FontAwesomeIconUnicode.TemperatureHalf.unicode +
                    2.toUnicodeSubscript(),
                iconSize = defaultIconSize,
                color = activeColors.temperature.asHtmlString(),
                points = temperatures2
            )
        )
    }
    if (etco2.isNotEmpty()) {
        add(
            ExtraValueSignal(
                iconFontName = ReportFontIconTypst.FontName.MaterialOutlined,
                iconUnicode = ReportFontIconTypst.MaterialIconUnicode.CO2.unicode,
                iconSize = (defaultIconSize * 1.5f).roundToInt(),
                color = activeColors.etco2.asHtmlString(),
                points = etco2
            )
        )
    }
    if (respRate.isNotEmpty()) {
        add(
            ExtraValueSignal(
                iconFontName = ReportFontIconTypst.FontName.FontAwesome,
                iconUnicode = ReportFontIconTypst.FontAwesomeIconUnicode.Lungs.unicode,
                iconSize = defaultIconSize,
                color = activeColors.respRate.asHtmlString(),
                points = respRate
            )
        )
    }
}

private fun buildAnnotations(
    points: List<TimedValue<Float>>,
    timeAxis: TimeAxis,
    xStart: Float,
    xEnd: Float,
    yCenter: Float,
    color: String,
    fontSize: Int,
): List<ReportLabelTypst.V1> = buildList {
    val availableWidth = xEnd - xStart

    // Points keep their input order, and each point becomes its own label; nothing is merged or
    // thinned.
    points.forEach { point ->
        val xPosition = timeAxis.timeToX(point.time, xStart, availableWidth)
        // Points whose mapped x falls outside the lane's horizontal span are dropped, so
        // out-of-range times produce no label.
        if (xPosition !in xStart..xEnd) return@forEach

        add(
            ReportLabelTypst.V1(
                text = formatExtraValue(point.value),
                x = xPosition,
                y = yCenter,
                fontSize = fontSize,
                anchor = "center",
                color = color
            )
        )
    }
}

/**
 * Kotlin's String.format uses the default locale here, so the decimal separator may vary; for
 * example, 38.46f gives "38.5" with a dot.
 */
private fun formatExtraValue(value: Float): String = "%.1f".format(value)
