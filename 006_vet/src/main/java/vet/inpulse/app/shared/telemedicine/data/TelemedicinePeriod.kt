/*
 * Describes a filtering time range, either one of four fixed windows held as singletons or a
 * custom span given by two millisecond bounds.
 */
package vet.inpulse.app.shared.telemedicine.data

sealed class TelemedicinePeriod {
    data object LastTwoWeeks: TelemedicinePeriod()

    data object LastThirtyDays: TelemedicinePeriod()

    data object LastSixtyDays: TelemedicinePeriod()

    data object LastNinetyDays: TelemedicinePeriod()

    data class Custom(
        val sinceMillis: Long,
        val untilMillis: Long
    ): TelemedicinePeriod()
}
