/*
 * Renders an instant as local date-time text in the given zone, the system zone by default, with
 * the millisecond digit count fixed at numMsDigits (3 by default).
 */
package vet.inpulse.shared.log

import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

internal class DefaultInstantFormatter(
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
    private val numMsDigits: Int = 3
) : InstantFormatter {
    override fun format(instant: Instant): String {
        val localDateTime = instant.toLocalDateTime(timeZone).toString()
        return LocalDateTimeAsISO8601(localDateTime).withSameNumberOfDigitsForMs(numMsDigits)
    }
}
