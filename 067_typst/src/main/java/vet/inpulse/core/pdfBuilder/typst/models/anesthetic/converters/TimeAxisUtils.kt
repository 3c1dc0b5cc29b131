/*
 * Builds a time axis for a recording and turns it into positions on a page. buildTimeAxis picks
 * the tick spacing from how long the recording lasts and sets the axis bounds. The TimeAxis
 * extensions then use timeToX to place times inside a content area. They walk from lowerBound to
 * upperBound, inclusive, to produce major labels, major and minor grid lines, or bare minor x
 * positions. formatHHmm gives every label its hour and minute in the axis time zone.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.core.models.report.anesthetic_record.findLowerBound
import vet.inpulse.core.models.report.anesthetic_record.findUpperBound
import vet.inpulse.core.pdfBuilder.typst.models.Coordinate
import vet.inpulse.core.pdfBuilder.typst.models.GridLine
import vet.inpulse.core.pdfBuilder.typst.models.ReportLabelTypst

internal fun buildTimeAxis(
    firstDataTime: Long,
    lastDataTime: Long,
    timeZone: TimeZone,
): TimeAxis {
    // A negative span, from lastDataTime earlier than firstDataTime, falls through to the 5-minute
    // case.
    val durationMs = lastDataTime - firstDataTime

    // Longer recordings get coarser major ticks
    val majorTickInterval = when {
        // Thresholds are checked from largest to smallest, so the first match wins. A 90-minute
        // recording is under 2 hours but at least 1 hour, so it gets 10-minute major ticks.
        durationMs >= 3.hours.inWholeMilliseconds -> 30.minutes
        durationMs >= 2.hours.inWholeMilliseconds -> 20.minutes
        durationMs >= 1.hours.inWholeMilliseconds -> 10.minutes
        else -> 5.minutes
    }
    // Minor ticks stay at one minute whatever the duration.
    val minorTickInterval = 1.minutes

    // Each bound is computed from its own end of the data together with both intervals.
    return TimeAxis(
        lowerBound = findLowerBound(firstDataTime, majorTickInterval, minorTickInterval),
        upperBound = findUpperBound(lastDataTime, majorTickInterval, minorTickInterval),
        majorTickMs = majorTickInterval.inWholeMilliseconds,
        timeZone = timeZone,
    )
}

internal fun TimeAxis.timeToX(
    time: Long,
    contentXStart: Float,
    contentWidth: Float,
): Float {
    // Linear mapping: lowerBound lands on contentXStart and upperBound on contentXStart +
    // contentWidth. With bounds 0 and 60000, time 30000, start 10 and width 100, the result is 60.
    val totalMs = (upperBound - lowerBound).toDouble()
    // A zero or negative span would break the division, so every time collapses onto the left
    // edge.
    if (totalMs <= 0) return contentXStart
    // Times outside the bounds are not clamped, so they map beyond the content area.
    return contentXStart + ((time - lowerBound) / totalMs * contentWidth).toFloat()
}

internal fun TimeAxis.buildMajorTicks(
    contentXStart: Float,
    contentWidth: Float,
    yPos: Float,
    color: String,
    fontSize: Int = 7,
): List<ReportLabelTypst.V1> {
    val ticks = mutableListOf<ReportLabelTypst.V1>()
    var tick = lowerBound
    // The comparison is inclusive, so a tick falling exactly on upperBound is also labelled.
    while (tick <= upperBound) {
        val x = timeToX(tick, contentXStart, contentWidth)
        ticks.add(
            ReportLabelTypst.V1(
                text = formatHHmm(tick, timeZone),
                x = x,
                y = yPos,
                fontSize = fontSize,
                anchor = "north",
                color = color,
            )
        )
        tick += majorTickMs
    }
    return ticks
}

/**
 * Each line runs from y to y - tickSize at the tick's x. When drawLabel is true, the label sits at
 * the line's far end, anchored north.
 */
internal fun TimeAxis.buildMajorGridLines(
    xStart: Float,
    width: Float,
    y: Float,
    color: String,
    tickSize: Float = 2f,
    fontSize: Int = 7,
    stroke: String = "solid",
    drawLabel: Boolean = true,
): List<GridLine.V1> =
    mutableListOf<GridLine.V1>().also { ticks ->
        var tick = lowerBound
        while (tick <= upperBound) {
            val x = timeToX(tick, xStart, width)
            ticks += GridLine.V1(
                start = Coordinate(x, y),
                end = Coordinate(x, y - tickSize),
                color = color,
                label = if (drawLabel) ReportLabelTypst.V1(
                    text = formatHHmm(tick, timeZone),
                    x = x,
                    y = y - tickSize,
                    fontSize = fontSize,
                    anchor = "north",
                    color = color,
                ) else null,
                stroke = stroke,
            )
            tick += majorTickMs
        }
    }

internal fun TimeAxis.buildMinorTicksX(
    contentXStart: Float,
    contentWidth: Float,
): List<Float> {
    val result = mutableListOf<Float>()
    var minor = lowerBound
    while (minor <= upperBound) {
        // Positions that fall on a major tick are skipped
        if (minor % majorTickMs != 0L) {
            result.add(timeToX(minor, contentXStart, contentWidth))
        }
        minor += minorTickMs
    }
    return result
}

internal fun TimeAxis.buildMinorGridLines(
    xStart: Float,
    width: Float,
    y: Float,
    color: String,
    tickSize: Float = 1f,
    fontSize: Int = 7,
    stroke: String = "solid",
    drawLabel: Boolean = false,
): List<GridLine.V1> =
    mutableListOf<GridLine.V1>().also { ticks ->
        var minor = lowerBound
        while (minor <= upperBound) {
            // The same major-position filter as buildMinorTicksX applies, so these lines share
            // those x positions.
            if (minor % majorTickMs != 0L) {
                val x = timeToX(minor, xStart, width)
                ticks += GridLine.V1(
                    start = Coordinate(x, y),
                    end = Coordinate(x, y - tickSize),
                    color = color,
                    label = if (drawLabel) ReportLabelTypst.V1(
                        text = formatHHmm(minor, timeZone),
                        x = x,
                        y = y - tickSize,
                        fontSize = fontSize,
                        anchor = "north",
                        color = color,
                    ) else null,
                    stroke = stroke,
                )
            }
            minor += minorTickMs
        }
    }

internal fun formatHHmm(
    epochMs: Long,
    timeZone: TimeZone,
): String {
    // The hour and minute come from the local wall clock in the given zone, so one instant can
    // label differently in different zones.
    val dateTime = Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(timeZone)
    // Zero-padding keeps labels at a fixed width, for example 9:05 becomes "09:05".
    val hour = dateTime.hour.toString().padStart(2, '0')
    val minute = dateTime.minute.toString().padStart(2, '0')
    return "$hour:$minute"
}
