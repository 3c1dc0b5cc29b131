package vet.inpulse.core.models.report.anesthetic_record

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.core.models.report.shared.ReportNibpResult
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * Interprets the receiver as milliseconds since the Unix epoch and converts it to wall-clock time
 * in the given zone.
 */
fun Long.toLocalDateTime(timeZone: TimeZone) = Instant.fromEpochMilliseconds(this).toLocalDateTime(timeZone)

/**
 * Calculate the lower bound time of the x-axis.
 * By rounding down the earliest time to the nearest [tick],
 * we can ensure that the first data point is not cut off.
 * Apply [minimumOffset] to ensure that the first data point is at least X minutes from the start.
 */
fun findLowerBound(epochTime: Long, tick: Duration = 5.minutes, minimumOffset: Duration = 3.minutes): Long {
    val instant = Instant.fromEpochMilliseconds(epochTime)
    // We subtract the minimumOffset from the instant, this will mean the first data point is at least X minutes from the lower bound
    val instantWithOffset = instant - minimumOffset
    // Calculate how many minutes we are past the nearest tick
    val extraMinutes = instantWithOffset.toLocalDateTime(TimeZone.UTC).minute % tick.inWholeMinutes
    // Subtract the extra minutes to round down to the nearest tick
    val dateTimeWithOffset = (instantWithOffset - extraMinutes.toDuration(DurationUnit.MINUTES))
    // Truncate any remaining seconds/ms
    return dateTimeWithOffset.truncateSecondsAndMs().toEpochMilliseconds()
}

/**
 * Calculate the upper bound time of the x-axis.
 * By rounding up the latest time to the nearest [tick],
 * we can ensure that the last data point is not cut off.
 * Apply [minimumOffset] to ensure that the last data point is at least X minutes from the end.
 */
fun findUpperBound(epochTime: Long, tick: Duration = 5.minutes, minimumOffset: Duration = 3.minutes): Long {
    val instant = Instant.fromEpochMilliseconds(epochTime)
    // We add the minimumOffset to the instant, this will mean the last data point is at least X minutes from the upper bound
    val instantWithOffset = instant + minimumOffset
    // Calculate how many minutes we are past the nearest tick
    val extraMinutes = instantWithOffset.toLocalDateTime(TimeZone.UTC).minute % tick.inWholeMinutes
    // Remove these minutes to get the tick time before our instant, then add the tick duration to get the first tick after
    val dateTimeWithOffset = (instantWithOffset - extraMinutes.toDuration(DurationUnit.MINUTES)) + tick
    // Truncate any remaining seconds/ms
    return dateTimeWithOffset.truncateSecondsAndMs().toEpochMilliseconds()
}

/**
 * Goes through UTC LocalDateTime so the rebuild cannot be shifted by daylight-saving gaps or
 * overlaps.
 */
private fun Instant.truncateSecondsAndMs(): Instant {
    val it = this.toLocalDateTime(TimeZone.UTC)
    return LocalDateTime(
        year = it.year,
        month = it.month,
        day = it.day,
        hour = it.hour,
        minute = it.minute,
        second = 0,
        nanosecond = 0,
    ).toInstant(TimeZone.UTC)
}

/**
 * Returns null when every series is empty or holds only non-positive values; HRV takes the maximum
 * across all of its inner series.
 */
fun AnestheticReportChartData.calculateMaxValue(): Float? = buildList {
    when (this@calculateMaxValue) {
        is AnestheticReportChartData.V1 -> {
            // Find the max HRV value
            this@calculateMaxValue.hrv.mapNotNull { hrv -> hrv.maxOfOrNull { it.value } }.maxOrNull()?.let { add(it) }
            // Find the max Systolic value
            this@calculateMaxValue.nibpResults
                .maxOfOrNull {
                    // Only systolic is considered because it is the highest of the blood pressure
                    // readings.
                    when (it) {
                        is ReportNibpResult.V1 -> it.bloodPressures.systolic
                    }
                }
                ?.let { add(it.value.toFloat()) }
            // Find the max SPO2 value
            this@calculateMaxValue.spo2.maxOfOrNull { it.value }?.let { add(it) }
        }
    }
}
    // Exclude zero and negative values
    .filter { it > 0 }
    .maxOrNull()

/**
 * Returns null when no positive value exists; diastolic is used as the lowest blood pressure
 * reading.
 */
fun AnestheticReportChartData.calculateMinValue(): Float? = buildList {
    when (this@calculateMinValue) {
        is AnestheticReportChartData.V1 -> {
            // Find the min HRV value
            this@calculateMinValue.hrv
                .mapNotNull { hrv -> hrv.filter { it.value > 0 }.minOfOrNull { it.value } }
                .minOrNull()
                ?.let { add(it) }
            // Find the min Diastolic value
            this@calculateMinValue.nibpResults
                .filter {
                    when (it) {
                        is ReportNibpResult.V1 -> it.bloodPressures.diastolic.value > 0
                    }
                }
                .minOfOrNull {
                    // Only diastolic is considered, mirroring systolic in the maximum calculation.
                    when (it) {
                        is ReportNibpResult.V1 -> it.bloodPressures.diastolic
                    }
                }
                ?.let { add(it.value.toFloat()) }
            // Find the min SPO2 value
            this@calculateMinValue.spo2.filter { it.value > 0 }.minOfOrNull { it.value }?.let { add(it) }
        }
    }
}
    // Exclude zero and negative values
    .filter { it > 0 }
    .minOrNull()

/**
 * Widens the given bounds so every infusion fits; a null bound is replaced by the first infusion's
 * value, and an empty list returns the inputs unchanged.
 */
fun List<AnestheticReportDrugInfusion>.expandTimeBounds(
    firstTime: Long?,
    lastTime: Long?,
): Pair<Long?, Long?> {
    var first = firstTime
    var last = lastTime

    forEach {
        when (it) {
            is AnestheticReportDrugInfusion.V1 -> {
                // Default to the initial time when there is no final time
                val min = min(it.initialTime, it.finalTime ?: it.initialTime)
                val max = max(it.initialTime, it.finalTime ?: it.initialTime)

                first = first?.let { t -> min(t, min) } ?: min
                last = last?.let { t -> max(t, max) } ?: max
            }
        }
    }
    return first to last
}
