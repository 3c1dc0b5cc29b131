package vet.inpulse.app.shared.utils

import kotlin.ranges.IntRange
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration

fun nowUtc(): Long = Clock.System.now().toEpochMilliseconds()

/**
 * Example: 10:07:30 floored to 5 minutes gives 10:05:00.
 */
fun Instant.floor(lowerMajorValue: Duration): Instant = this.minus(this.rem(lowerMajorValue))

/**
 * An instant already on a boundary still advances by a full period, since the remainder is zero.
 */
fun Instant.ceil(upperMajorValue: Duration): Instant {
    val toAdd = upperMajorValue - this.rem(upperMajorValue)
    return this.plus(toAdd)
}

/**
 * Works in whole milliseconds; a period under 1 ms truncates to zero and the modulo throws.
 * Instants before the epoch give a negative remainder.
 */
fun Instant.rem(period: Duration): Duration {
    val periodMillis = period.inWholeMilliseconds
    val thisMillis = this.toEpochMilliseconds()
    return (thisMillis % periodMillis).toDuration(DurationUnit.MILLISECONDS)
}

fun TimeSeparatorType.getSeparator(nameSeparatorProvider: () -> String = { " " }): String = when (this) {
    TimeSeparatorType.COLON -> ":"
    TimeSeparatorType.DOT -> "."
    TimeSeparatorType.SLASH -> "/"
    TimeSeparatorType.DASH -> "-"
    TimeSeparatorType.SPACE -> " "
    TimeSeparatorType.NAME -> nameSeparatorProvider()
}

fun TimeNameSeparatorType.getSeparator(): String = when (this) {
    TimeNameSeparatorType.YEAR -> "y"
    TimeNameSeparatorType.MONTH -> "m"
    TimeNameSeparatorType.DAY -> "d"
    TimeNameSeparatorType.HOUR -> "h"
    // Minute and month share "m"; callers rely on position to tell them apart.
    TimeNameSeparatorType.MINUTE -> "m"
    TimeNameSeparatorType.SECOND -> "s"
    TimeNameSeparatorType.MILLISECOND -> "ms"
}

/**
 * Returns a string representation of the Duration in the format "HH:MM:SS" or "HH.MM.SS.sss".
 *
 * @param showHours Whether to show the hours.
 * @param showMinutes Whether to show the minutes.
 * @param showSeconds Whether to show the seconds.
 * @param showMilliseconds Whether to show the milliseconds.
 * @param separatorType The type of separator to use between the time components.
 * @return A string representation of the Duration.
 */
fun Duration.toHoursMinutesSecondsString(
    showHours: Boolean = true,
    showMinutes: Boolean = true,
    showSeconds: Boolean = true,
    showMilliseconds: Boolean = false,
    separatorType: TimeSeparatorType = TimeSeparatorType.COLON,
): String {
    val hours = this.inWholeHours
    // Hours are whole hours and can exceed 23; minutes and seconds are the remaining 0-59
    // components.
    val minutes = this.toComponents { _, minutes, _, _ -> minutes }
    val seconds = this.toComponents { _, _, seconds, _ -> seconds }
    val nanoseconds = this.toComponents { _, _, _, nanoseconds -> nanoseconds }

    return buildString {
        // Zero hours are dropped, and zero minutes too unless hours were printed, so 65 s prints
        // "01:05" but 5 s prints "05".
        if (showHours && hours > 0) {
            append(hours)
            append(separatorType.getSeparator { TimeNameSeparatorType.HOUR.getSeparator() })
        }
        if (showMinutes && (minutes > 0 || (showHours && hours > 0))) {
            if (minutes < 10) append("0")
            append(minutes)
            append(separatorType.getSeparator { TimeNameSeparatorType.MINUTE.getSeparator() })
        }
        if (showSeconds) {
            if (seconds < 10) append("0")
            append(seconds)
            // With NAME the unit letter follows each value, whereas other separators go only
            // between seconds and milliseconds.
            if (separatorType == TimeSeparatorType.NAME) append(separatorType.getSeparator { TimeNameSeparatorType.SECOND.getSeparator() })
            if (showMilliseconds) {
                if (separatorType != TimeSeparatorType.NAME) append(separatorType.getSeparator { TimeNameSeparatorType.SECOND.getSeparator() })

                // Milliseconds are left-padded to three digits, e.g. 7 ms prints "007".
                val milliseconds = nanoseconds / 1_000_000
                if (milliseconds < 100) append("0")
                if (milliseconds < 10) append("0")
                append(milliseconds)
                if (separatorType == TimeSeparatorType.NAME) append(separatorType.getSeparator { TimeNameSeparatorType.MILLISECOND.getSeparator() })
            }
        }
    }
}

/**
 * Returns a string representation of the IntRange in the format "HH:MM:SS - HH:MM:SS".
 *
 * @param samplingFrequency The sampling frequency of the data.
 * @param separator The separator to use between the start and end time.
 * @return A string representation of the IntRange.
 */
fun IntRange.toIntervalString(
    samplingFrequency: Float,
    separator: String = " - ",
): String {
    return buildString {
        // Both ends use default formatting, so milliseconds are not shown and last is inclusive.
        append(first.sampleIndexToDuration(samplingFrequency).toHoursMinutesSecondsString())
        append(separator)
        append(last.sampleIndexToDuration(samplingFrequency).toHoursMinutesSecondsString())
    }
}
