/*
 * Turns one page's vital-sign chart data into a ResumeChartTypst model whose elements are placed
 * in millimetres on the page. toResumeChart first gets a shared value range from
 * calculateResumeYRange. It then maps heart-rate segments, NIBP readings and SpO2 points through
 * local valueToY and timeToX helpers, so all series share one pair of axes. calculateYTick chooses
 * a grid step whose labels fit the chart height, and buildEventLines adds a vertical line with an
 * icon for each monitor event.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import kotlin.math.ceil
import kotlin.math.floor

import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.shared.ReportNibpResult
import vet.inpulse.core.pdfBuilder.shared.models.anesthetic.AnestheticReportPage
import vet.inpulse.core.pdfBuilder.typst.models.ChartMarkerTypst
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.GridLine
import vet.inpulse.core.pdfBuilder.typst.models.ReportFontIconTypst
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst
import vet.inpulse.core.pdfBuilder.typst.models.anesthetic.ResumeChartTypst

/**
 * Multiplier on one label's font height that gives the room each Y label needs in calculateYTick.
 */
private const val Y_LABEL_LINE_HEIGHT_FACTOR = 1.5f
/**
 * Candidate grid steps in ascending order: calculateYTick takes the first one large enough and
 * falls back to 1000.
 */
private val NICE_Y_TICKS = floatArrayOf(1f, 2f, 5f, 10f, 20f, 25f, 50f, 100f, 200f, 250f, 500f, 1000f)

internal fun AnestheticReportPage.ChartData.V1.toResumeChart(
    timeAxis: TimeAxis,
    xOffset: Float,
    yOffSet: Float,
    width: Float,
    height: Float,
    fontSize: Int,
    spo2FontSize: Int,
): ResumeChartTypst.V1? {
    // Null only when every HR segment is empty and there are no NIBP or SpO2 values, so monitor
    // events alone never produce a chart.
    if (hrv.none { it.isNotEmpty() } && nibpResults.isEmpty() && spo2.isEmpty()) return null

    val chartRight = xOffset + width
    // The plot area starts 4 mm below the given top offset.
    val chartYOffSet = yOffSet + 4f
    val chartBottom = chartYOffSet + height

    val (yMin, yMax) = calculateResumeYRange(this)
    // The span is kept at least 1 so valueToY never divides by zero. valueToY clamps its result,
    // so a value outside yMin..yMax lands on the chart edge.
    val ySpan = (yMax - yMin).coerceAtLeast(1f)

    val gridColor = colors.gridLine.asHtmlString()
    val gridLabelColor = colors.gridLine.asHtmlString()

    // Transforme y (en valeur de donnée vitale i.e fc, etCO2 etc) en position physique en mm sur la page.
    fun valueToY(value: Float) =
        chartYOffSet + ((value - yMin) / ySpan * height).coerceIn(0f, height)

    // Transforme t en (ms en timestamp) en position physique en mm sur la page.
    fun timeToX(t: Long) = timeAxis.timeToX(t, xOffset, width)

    // Grille
    val allGridLines = buildList<GridLine.V1> {
        // Axe Y
        add(
            GridLine.V1(
                start = Coordinate(xOffset, chartYOffSet),
                end = Coordinate(xOffset, chartBottom),
                color = gridColor,
                label = null
            )
        )
        // Axe X
        add(
            GridLine.V1(
                start = Coordinate(xOffset, chartYOffSet),
                end = Coordinate(chartRight, chartYOffSet),
                color = gridColor,
                label = null
            )
        )

        // The step depends on how many labels fit in the height, so labels do not overlap.
        val yTick = calculateYTick(yMin, yMax, height, fontSize)
        // The first line sits on the smallest multiple of the tick that is not below yMin, e.g.
        // yMin 35 with tick 20 gives ceil(1.75)·20 = 40.
        val firstH = ceil(yMin / yTick) * yTick

        // Grille horizontal dense
        var yVal = firstH
        // The 0.01 tolerance keeps the top line when repeated float additions land just past yMax.
        while (yVal <= yMax + 0.01f) {
            val y = valueToY(yVal)
            add(
                GridLine.V1(
                    start = Coordinate(xOffset, y),
                    end = Coordinate(chartRight, y),
                    color = gridColor,
                    stroke = "densely-dashed",
                    label = ReportLabelTypst.V1(
                        text = yVal.toInt().toString(),
                        x = xOffset - 1f,
                        y = y,
                        fontSize = fontSize,
                        anchor = "east",
                        color = gridLabelColor
                    ),
                )
            )
            // With yMin 40, yMax 130 and tick 20, lines fall at 40, 60, 80, 100 and 120.
            yVal += yTick
        }

        // Grille verticale principale
        addAll(
            timeAxis.buildMajorGridLines(
                xStart = xOffset,
                width = width,
                y = chartYOffSet,
                color = gridLabelColor,
            )
        )

        // Grille verticale secondaire (minutes)
        addAll(
            timeAxis.buildMinorGridLines(
                xStart = xOffset,
                width = width,
                y = chartYOffSet,
                color = gridLabelColor,
            )
        )
    }

    // NIBP
    val nibpColor = colors.nibp.asHtmlString()
    // Shared size, in mm, of the three NIBP marker shapes.
    val markerSize = 1f
    val nibpMarkers = nibpResults.mapNotNull { nibp ->
        when (nibp) {
            is ReportNibpResult.V1 -> {
                val x = timeToX(nibp.measurementTime)
                // Readings whose x falls outside the chart width are dropped, not clamped.
                if (x < xOffset || x > chartRight) return@mapNotNull null
                ResumeChartTypst.NibpMarker.V1(
                    x = x,
                    sysY = valueToY(nibp.bloodPressures.systolic.value.toFloat()),
                    meanY = valueToY(nibp.bloodPressures.mean.value.toFloat()),
                    diaY = valueToY(nibp.bloodPressures.diastolic.value.toFloat()),
                    lineColor = nibpColor,
                    sysMarker = ChartMarkerTypst.TriangleDown(nibpColor, markerSize),
                    meanMarker = ChartMarkerTypst.Cross(nibpColor, markerSize),
                    diaMarker = ChartMarkerTypst.TriangleUp(nibpColor, markerSize),
                )
            }
        }
    }

    // HRV (courbe par segment, marqueur rond), segments vides ignorés
    val hrvColor = colors.hrv.asHtmlString()
    // Unlike NIBP and SpO2, HR points are not filtered by x. Each non-empty segment stays a
    // separate polyline, and empty ones are removed after mapping.
    val hrvSegments = hrv.map { segment ->
        ResumeChartTypst.HrvSegment.V1(
            points = segment.map { p ->
                Coordinate(timeToX(p.time), valueToY(p.value))
            },
            marker = ChartMarkerTypst.Circle(hrvColor, 0.75f)
        )
    }.filter { it.points.isNotEmpty() }

    // SPO2
    val spo2Color = colors.spo2.asHtmlString()
    // The square's side is twice the font size, converted from points to mm, so the value text
    // fits inside it.
    val spo2BoxSize = (spo2FontSize * 2).ptToMm()
    val spo2Points = spo2.mapNotNull { point ->
        val x = timeToX(point.time)
        if (x < xOffset || x > chartRight) return@mapNotNull null
        ResumeChartTypst.Spo2Point.V1(
            x = x,
            y = valueToY(point.value),
            marker = ChartMarkerTypst.Square(spo2Color, spo2BoxSize),
            text = "${point.value.toInt()}",
            textColor = spo2Color,
            fontSize = spo2FontSize
        )
    }

    // Lignes d'évènements avec icône
    val eventLines = buildEventLines(monitorEvents, timeAxis, colors, xOffset, chartYOffSet, width, height, fontSize)

    // Y labels are anchored east at xOffset − 1, so the left margin xOffset is the width they
    // have.
    return ResumeChartTypst.V1(
        yLabelWidth = xOffset,
        gridLines = allGridLines,
        nibpMarkers = nibpMarkers,
        hrvSegments = hrvSegments,
        spo2Points = spo2Points,
        eventLines = eventLines,
    )
}

// Calcul de l'échelle Y depuis toutes les valeurs de chaque donnée vitale.
private fun calculateResumeYRange(
    data: AnestheticReportPage.ChartData.V1,
): Pair<Float, Float> {
    // Only systolic and diastolic pressures enter the range, not the mean. Non-positive values are
    // filtered out afterwards so they cannot pull yMin down.
    val allValues = buildList {
        data.hrv.forEach { segment -> segment.forEach { add(it.value) } }
        data.nibpResults.forEach { nibp ->
            when (nibp) {
                is ReportNibpResult.V1 -> {
                    add(nibp.bloodPressures.systolic.value.toFloat())
                    add(nibp.bloodPressures.diastolic.value.toFloat())
                }
            }
        }
        data.spo2.forEach { add(it.value) }
    }.filter { it > 0f }

    // With no positive values, a default 0–100 scale is used.
    if (allValues.isEmpty()) return 0f to 100f

    val min = allValues.min()
    val max = allValues.max()
    // A 10% margin plus 1 on each side, rounded outward to tens: min 60 and max 120 give margin 6,
    // so yMin = floor(53/10)·10 = 50 and yMax = ceil(127/10)·10 = 130.
    val margin = (max - min) * 0.1f
    val yMin = floor((min - margin - 1f) / 10f) * 10f
    val yMax = ceil((max + margin + 1f) / 10f) * 10f

    return yMin to yMax
}

/**
 * Returns the smallest entry of NICE_Y_TICKS whose labels still fit vertically in the chart
 * height.
 */
private fun calculateYTick(
    yMin: Float,
    yMax: Float,
    chartHeightMM: Float,
    fontSizePt: Int
): Float {
    val range = (yMax - yMin).coerceAtLeast(1f)
    val labelHeightMM = fontSizePt.ptToMm() * Y_LABEL_LINE_HEIGHT_FACTOR
    // At least two labels are assumed even when the chart is shorter than two label heights.
    val maxLabelCount = (chartHeightMM / labelHeightMM).coerceAtLeast(2f)
    val minTick = range / maxLabelCount
    // Example: range 80 with room for 8 labels gives minTick 10, so the step is 10. A minTick
    // above 1000 falls back to 1000.
    return NICE_Y_TICKS.firstOrNull { it >= minTick } ?: NICE_Y_TICKS.last()
}

/**
 * Builds one vertical line per monitor event, running from the chart top down to an icon near the
 * bottom.
 */
private fun buildEventLines(
    events: List<AnestheticReportMonitorEvent>,
    timeAxis: TimeAxis,
    colors: AnestheticReportPage.ChartData.Colors.V1,
    xOffset: Float,
    chartYOffSet: Float,
    width: Float,
    height: Float,
    fontSize: Int
): List<ResumeChartTypst.EventLine.V1> {
    // The counter lives across the whole map, so the callback returns 1, 2, 3… on successive
    // calls.
    var unknownEventCount = 0
    return events.map { event ->
        when (event) {
            is AnestheticReportMonitorEvent.V1 -> {
                // Event x positions are not checked against the chart width.
                val x = timeAxis.timeToX(event.measurementTime, xOffset, width)
                val chartMarker = event.eventType.chartMakerFontIcon(colors.eventLabel.asHtmlString(), fontSize) {
                    unknownEventCount++
                    unknownEventCount
                }
                val labelMarginFromEndLine = 1f
                // The icon's anchor point is 4 mm above the bottom (height − 5 + 1), and the line
                // stops 1 mm above it, at height − 5.
                val labelY = chartYOffSet + height - 5f + labelMarginFromEndLine
                ResumeChartTypst.EventLine.V1(
                    start = Coordinate(x, chartYOffSet),
                    end = Coordinate(x, labelY - labelMarginFromEndLine),
                    lineColor = colors.eventLine.asHtmlString(),
                    icon = ReportFontIconTypst.V1(
                        fontName = chartMarker.fontName,
                        unicode = chartMarker.unicode,
                        x = x,
                        y = labelY,
                        size = chartMarker.size,
                        anchor = "south",
                        color = chartMarker.color,
                    )
                )
            }
        }
    }
}
