/*
 * Holds the visible time window, grid tick intervals in milliseconds (minor ticks default to one
 * minute) and a time zone.
 */
package vet.inpulse.core.pdfBuilder.typst.models.anesthetic.converters

import kotlinx.datetime.TimeZone

internal data class TimeAxis(
    val lowerBound: Long,
    val upperBound: Long,
    val majorTickMs: Long,
    val minorTickMs: Long = 60_000L,
    val timeZone: TimeZone,
)
