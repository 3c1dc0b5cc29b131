/*
 * Computes time-axis bounds and value ranges for an anesthetic report chart. findLowerBound and
 * findUpperBound widen an epoch-millisecond instant by a margin and snap it onto a tick grid in
 * UTC, both finishing through truncateSecondsAndMs; calculateMaxValue and calculateMinValue scan
 * the hrv series, blood-pressure results and SpO2 readings of V1 chart data.
 */
package vet.inpulse.core.models.report.anesthetic_record

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.core.models.report.shared.ReportNibpResult

fun Long.toLocalDateTime(
    timeZone: TimeZone,
): LocalDateTime {
    return Instant.fromEpochMilliseconds(this).toLocalDateTime(timeZone)
}

/**
 * The result is at or before epochTime minus minimumOffset, on a minute that is a multiple of tick
 * within its UTC hour; tick must be at least one minute, or the remainder divides by zero.
 */
fun findLowerBound(
    epochTime: Long,
    tick: Duration = 5.minutes,
    minimumOffset: Duration = 3.minutes,
): Long {
    val instant = Instant.fromEpochMilliseconds(epochTime)

    // apply the minimum offset
    val instantWithOffset = instant.minus(minimumOffset)
    // Example: 10:12:30 UTC minus 3 minutes is 10:09:30; 9 % 5 = 4, so it moves to 10:05:30 and
    // truncates to 10:05:00.
    val extraMinutes = instantWithOffset.toLocalDateTime(TimeZone.UTC).minute % tick.inWholeMinutes

    // align the minutes to a multiple of `tick`
    val dateTimeWithOffset = instantWithOffset.minus(extraMinutes.minutes)

    return truncateSecondsAndMs(dateTimeWithOffset).toEpochMilliseconds()
}

/**
 * Mirrors findLowerBound, but adds one tick after aligning, so the result is later than epochTime
 * plus minimumOffset.
 */
fun findUpperBound(
    epochTime: Long,
    tick: Duration = 5.minutes,
    minimumOffset: Duration = 3.minutes,
): Long {
    val instant = Instant.fromEpochMilliseconds(epochTime)

    // apply the minimum offset
    val instantWithOffset = instant.plus(minimumOffset)
    // Example: 10:12:30 plus 3 minutes is 10:15:30; 15 % 5 = 0, and one tick more gives 10:20:30,
    // truncated to 10:20:00.
    val extraMinutes = instantWithOffset.toLocalDateTime(TimeZone.UTC).minute % tick.inWholeMinutes

    // align the minutes to a multiple of `tick`, then move one tick forward
    val dateTimeWithOffset = instantWithOffset.minus(extraMinutes.minutes).plus(tick)

    return truncateSecondsAndMs(dateTimeWithOffset).toEpochMilliseconds()
}

/**
 * Rebuilds the UTC date-time with zero seconds and nanoseconds, rounding down to the whole minute.
 */
private fun truncateSecondsAndMs(instant: Instant): Instant {
    val localDateTime = instant.toLocalDateTime(TimeZone.UTC)
    // remove seconds and ms
    return LocalDateTime(
        year = localDateTime.year,
        localDateTime.month,
        localDateTime.day,
        localDateTime.hour,
        localDateTime.minute,
        0,
        0,
    ).toInstant(TimeZone.UTC)
}

/**
 * Takes the peak of each series, then the largest positive peak, or null if none is positive.
 * Example: hrv peak 140, systolic 120, SpO2 98 give 140.
 */
fun AnestheticReportChartData.calculateMaxValue(): Float? {
    val maxValues = when (this) {
        is AnestheticReportChartData.V1 -> mutableListOf<Float>().apply {
            // Empty inner lists are skipped.
            hrv.mapNotNull { lineValues -> lineValues.maxOfOrNull { it.value.toFloat() } }.maxOrNull()?.let {
                add(it)
            }
            nibpResults
                .maxOfOrNull { nibp ->
                    when (nibp) {
                        is ReportNibpResult.V1 -> {
                            nibp.bloodPressures.systolic
                        }
                    }
                }
                ?.let {
                    add(it.toFloat())
                }
            spo2.maxOfOrNull { it.value.toFloat() }?.let {
                add(it)
            }
        }
    }

    return maxValues.filter { it > 0 }.maxOrNull()
}

/**
 * Uses diastolic, not systolic, for blood pressure. Example: hrv [0, 60], diastolic 45, SpO2 95
 * give 45; the result is null when every series is empty or non-positive.
 */
fun AnestheticReportChartData.calculateMinValue(): Float? {
    val minValues = when (this) {
        is AnestheticReportChartData.V1 -> mutableListOf<Float>().apply {
            // Non-positive readings are skipped per series, so a zero does not hide the real minimum.
            hrv.mapNotNull { lineValues -> lineValues.map { it.value.toFloat() }.filter { it > 0 }.minOrNull() }.minOrNull()?.let {
                add(it)
            }
            nibpResults
                .filter { nibp ->
                    when (nibp) {
                        is ReportNibpResult.V1 -> nibp.bloodPressures.diastolic.toFloat() > 0
                    }
                }
                .minOfOrNull { nibp ->
                    when (nibp) {
                        is ReportNibpResult.V1 -> {
                            nibp.bloodPressures.diastolic
                        }
                    }
                }
                ?.let {
                    add(it.toFloat())
                }
            spo2.filter { it.value.toFloat() > 0 }.minOfOrNull { it.value.toFloat() }?.let {
                add(it)
            }
        }
    }

    return minValues.filter { it > 0 }.minOrNull()
}
