/*
 * Enumerates time units from year down to millisecond.
 */
package vet.inpulse.app.shared.utils

enum class TimeNameSeparatorType {
    YEAR, MONTH, DAY,
    HOUR, MINUTE, SECOND,
    MILLISECOND
}
