package vet.inpulse.shared.utils

import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * A year, month and day triple: a calendar date (Calendar.yearMonthDay, zero-based month) or a
 * period of whole years, months and days (getPeriodBetween).
 */
data class YearMonthDay(
    val year: Int,
    val month: Int,
    val day: Int
) {
    /**
     * This reads the system clock on every call, so the same input gives a larger age as days
     * pass.
     */
    companion object {
        /**
         * The age of a moment given in epoch milliseconds: the period from it until now, counted
         * on calendar dates in the system zone.
         */
        @OptIn(ExperimentalTime::class)
        fun fromEpochMilliseconds(epochMilliseconds: Long): YearMonthDay =
            getPeriodBetween(epochMilliseconds, Clock.System.now().toEpochMilliseconds())
    }
}
