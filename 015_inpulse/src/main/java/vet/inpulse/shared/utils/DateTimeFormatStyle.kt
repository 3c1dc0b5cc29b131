/*
 * Names five levels of date-time format detail, from ULTRA_SHORT to FULL.
 */
package vet.inpulse.shared.utils

enum class DateTimeFormatStyle {
    ULTRA_SHORT,
    SHORT,
    MEDIUM,
    LONG,
    FULL,
}
