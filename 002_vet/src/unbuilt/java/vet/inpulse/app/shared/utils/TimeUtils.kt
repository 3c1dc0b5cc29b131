/*
 * Reads the current time as epoch milliseconds, snaps an Instant down or up to a period boundary,
 * and renders Durations and sample-index ranges as clock-style text. floor and ceil both depend on
 * rem, which works in whole milliseconds of epoch time. toHoursMinutesSecondsString picks each
 * separator through getSeparator. The NAME style asks TimeNameSeparatorType for unit letters
 * rather than using a fixed symbol. toIntervalString passes both ends of a range through that
 * formatter.
 */
package vet.inpulse.app.shared.utils

import kotlin.ranges.IntRange
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.toDuration
import vet.inpulse.app.shared.utils.signal.sampleIndexToDuration

@OptIn(ExperimentalTime::class)
fun nowUtc(): Long = Clock.System.now().toEpochMilliseconds()

/**
 * "Floors" the Instant down to a multiple of the period
 */
@OptIn(ExperimentalTime::class)
fun Instant.floor(period: Duration): Instant = this.minus(this.rem(period))

/**
 * Adds the gap up to the next boundary: 12,345 ms with a 1 s period leaves a remainder of 345 ms,
 * so the result is 12,345 + 655 = 13,000 ms.
 */
@OptIn(ExperimentalTime::class)
fun Instant.ceil(period: Duration): Instant = this.plus(period - this.rem(period))

/**
 * Both values are cut to whole milliseconds before the Long remainder, so a period under 1 ms
 * becomes 0 and the % throws ArithmeticException.
 */
@OptIn(ExperimentalTime::class)
infix fun Instant.rem(period: Duration): Duration {
    val periodMillis = period.inWholeMilliseconds
    val thisMillis = this.toEpochMilliseconds()
    return (thisMillis % periodMillis).toDuration(DurationUnit.MILLISECONDS)
}

/**
 * Only NAME has no fixed symbol; it calls the supplied provider, which defaults to a space.
 */
fun TimeSeparatorType.getSeparator(
    nameSeparatorProvider: () -> String = { " " },
) = when (this) {
    TimeSeparatorType.COLON -> ":"
    TimeSeparatorType.DOT -> "."
    TimeSeparatorType.SLASH -> "/"
    TimeSeparatorType.DASH -> "-"
    TimeSeparatorType.SPACE -> " "
    TimeSeparatorType.NAME -> nameSeparatorProvider()
}

/**
 * MONTH and MINUTE share the letter m.
 */
fun TimeNameSeparatorType.getSeparator() = when (this) {
    TimeNameSeparatorType.YEAR -> "y"
    TimeNameSeparatorType.MONTH -> "m"
    TimeNameSeparatorType.DAY -> "d"
    TimeNameSeparatorType.HOUR -> "h"
    TimeNameSeparatorType.MINUTE -> "m"
    TimeNameSeparatorType.SECOND -> "s"
    TimeNameSeparatorType.MILLISECOND -> "ms"
}

/**
 * toComponents yields total hours, minutes and seconds in 0–59, and leftover nanoseconds. With
 * NAME, 3,725 s renders as 1h02m05s: hours stay unpadded, while minutes and seconds get a leading
 * zero.
 */
@OptIn(ExperimentalTime::class)
fun Duration.toHoursMinutesSecondsString(
    showHours: Boolean = true,
    showMinutes: Boolean = true,
    showSeconds: Boolean = true,
    showMilliseconds: Boolean = false,
    separatorType: TimeSeparatorType = TimeSeparatorType.COLON
): String = this.toComponents { hours, minutes, seconds, nanoseconds ->
    buildString {
        // Hours are dropped when zero, and minutes too unless hours were shown, so 75 seconds
        // renders as "01:15" and 3 seconds as "03"; seconds are always shown when enabled.
        if (showHours && hours > 0) {
            append(hours)
            append(
                separatorType.getSeparator {
                    TimeNameSeparatorType.HOUR.getSeparator()
                }
            )
        }
        if (showMinutes && (minutes > 0 || (showHours && hours > 0))) {
            if (minutes < 10) {
                append("0")
            }
            append(minutes)
            append(
                separatorType.getSeparator {
                    TimeNameSeparatorType.MINUTE.getSeparator()
                }
            )
        }
        if (showSeconds) {
            if (seconds < 10) {
                append("0")
            }
            append(seconds)
            if (separatorType == TimeSeparatorType.NAME) {
                append(separatorType.getSeparator { TimeNameSeparatorType.SECOND.getSeparator() })
            }

            if (showMilliseconds) {
                // Other separators are written only in front of milliseconds, so nothing trails
                // the seconds; with COLON, 5.042 s gives 05:042.
                if (separatorType != TimeSeparatorType.NAME) {
                    append(separatorType.getSeparator { TimeNameSeparatorType.SECOND.getSeparator() })
                }
                val milliseconds = nanoseconds / 1_000_000

                if (milliseconds < 100) {
                    append("0")
                }
                if (milliseconds < 10) {
                    append("0")
                }

                append(milliseconds)
                if (separatorType == TimeSeparatorType.NAME) {
                    append(separatorType.getSeparator {
                        TimeNameSeparatorType.MILLISECOND.getSeparator()
                    })
                }
            }
        }
    }
}

/**
 * Uses first and last, so the end sample is included, and both ends are formatted with the
 * formatter's defaults.
 */
fun IntRange.toIntervalString(
    samplingFrequency: Float,
    separator: String = " - "
): String = buildString {
    append(sampleIndexToDuration(this@toIntervalString.first, samplingFrequency).toHoursMinutesSecondsString())
    append(separator)
    append(sampleIndexToDuration(this@toIntervalString.last, samplingFrequency).toHoursMinutesSecondsString())
}
