/*
 * Rounds instants to fixed periods of epoch time and formats durations as clock-style or
 * unit-lettered strings. floor and ceil both rest on rem, and the formatter picks each separator
 * through the two getSeparator mappings, passing a unit letter for the NAME style.
 */
package vet.inpulse.app.shared.utils

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

fun nowUtc(): Long {
    return Clock.System.now().toEpochMilliseconds()
}

fun Instant.floor(duration: Duration): Instant {
    // With a 5-minute period, 10:07:30 has a remainder of 2m30s and floors to 10:05:00.
    val toRemove = rem(duration)
    return minus(toRemove)
}

fun Instant.ceil(duration: Duration): Instant {
    // An instant already on a boundary has a remainder of zero, so it moves forward by one whole
    // period.
    val toAdd = duration - rem(duration)
    return plus(toAdd)
}

fun Instant.rem(duration : Duration): Duration {
    // A zero or sub-millisecond duration gives a period of 0, and the % below then throws
    // ArithmeticException.
    val periodMillis = duration.inWholeMilliseconds
    val thisMillis = toEpochMilliseconds()

    return (thisMillis % periodMillis).toDuration(DurationUnit.MILLISECONDS)
}

fun TimeSeparatorType.getSeparator(nameSeparatorProvider: () -> String = { " " }) = when (this) {
    TimeSeparatorType.COLON -> ":"
    TimeSeparatorType.DOT -> "."
    TimeSeparatorType.SLASH -> "/"
    TimeSeparatorType.DASH -> "-"
    TimeSeparatorType.SPACE -> " "
    // NAME has no fixed character, so the caller supplies the unit letter.
    TimeSeparatorType.NAME -> nameSeparatorProvider()
}

fun TimeNameSeparatorType.getSeparator() = when (this) {
    TimeNameSeparatorType.YEAR -> "y"
    TimeNameSeparatorType.MONTH -> "m"
    TimeNameSeparatorType.DAY -> "d"
    TimeNameSeparatorType.HOUR -> "h"
    TimeNameSeparatorType.MINUTE -> "m"
    TimeNameSeparatorType.SECOND -> "s"
    TimeNameSeparatorType.MILLISECOND -> "ms"
}

fun Duration.toHoursMinutesSecondsString(
    showHours: Boolean = true,
    showMinutes: Boolean = true,
    showSeconds: Boolean = true,
    showMilliseconds: Boolean = false,
    separatorType: TimeSeparatorType = TimeSeparatorType.COLON
) : String {

    // Whole hours take in days, so 26 hours prints as 26 rather than wrapping.
    val hours = inWholeHours
    val minutes = minutesComponent
    val seconds = secondsComponent
    val nanoseconds = nanosecondsComponent

    val builder = StringBuilder()

    if (showHours && hours > 0) {
        builder.append(hours)
        builder.append(separatorType.getSeparator { TimeNameSeparatorType.HOUR.getSeparator() })
    }

    // Zero hours are dropped, and zero minutes too unless hours were printed, so 5 seconds prints "05".
    if (showMinutes && (minutes > 0 || (showHours && hours > 0))) {
        if (minutes < 10) builder.append("0")

        builder.append(minutes)
        builder.append(separatorType.getSeparator { TimeNameSeparatorType.MINUTE.getSeparator() })
    }

    if (showSeconds) {
        if (seconds < 10) builder.append("0")
        builder.append(seconds)

        // Append only the separator letter ("s")
        if (separatorType == TimeSeparatorType.NAME) {
            builder.append(separatorType.getSeparator { TimeNameSeparatorType.SECOND.getSeparator() })
        }

        if (showMilliseconds) {
            // With NAME, the seconds letter was already appended above, so it is not added again
            // here.
            if (separatorType != TimeSeparatorType.NAME) {
                builder.append(separatorType.getSeparator { TimeNameSeparatorType.SECOND.getSeparator() })
            }

            // Keeps the 0–999 millisecond part and left-pads it to three digits, so 1h 2m 3.045s
            // with COLON gives 1:02:03:045.
            val milliseconds = nanoseconds / 1000000
            if (milliseconds < 100) builder.append("0")
            if (milliseconds < 10) builder.append("0")
            builder.append(milliseconds)

            // Append only the separator letter ("ms")
            if (separatorType == TimeSeparatorType.NAME) {
                builder.append(separatorType.getSeparator { TimeNameSeparatorType.MILLISECOND.getSeparator() })
            }
        }
    }

    return builder.toString()
}
