/*
 * Holds an hour, minute and second read together from a Calendar.
 */
package vet.inpulse.shared.utils

data class HoursMinutesSeconds(val hours: Int, val minutes: Int, val seconds: Int)
