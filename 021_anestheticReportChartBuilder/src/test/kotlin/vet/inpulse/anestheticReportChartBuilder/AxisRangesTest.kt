/*
 * Checks two axis helpers of the chart builder. calculateTimeAxis picks a tick from the record
 * length and widens the range to tick boundaries around the data. calculateValuesRange pads and
 * snaps a value range. Expected values are worked examples.
 */
package vet.inpulse.anestheticReportChartBuilder

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

class AxisRangesTest {

    /**
     * 10:07:30 lies off every tick boundary, so the rounding of the bounds shows in the results.
     */
    private val start = Instant.parse("2024-03-01T10:07:30Z").toEpochMilliseconds()

    @Test
    fun timeAxisWithoutDataShowsTheLastTenMinutes() {
        // Now is read before and after the call, since with no data the axis ends at the current
        // time.
        val before = Clock.System.now().toEpochMilliseconds()
        val axis = calculateTimeAxis(null, null)
        val after = Clock.System.now().toEpochMilliseconds()

        assertEquals(1.minutes, axis.tick)
        assertEquals(10.minutes.inWholeMilliseconds, axis.range.last - axis.range.first)
        assertTrue(axis.range.last in before..after)
    }

    @Test
    fun shortRecordSpansAtLeastThirtyMinutesOnFiveMinuteTicks() {
        val axis = calculateTimeAxis(start, start + 4.minutes.inWholeMilliseconds)

        assertEquals(5.minutes, axis.tick)
        // 10:07:30 less one minute rounds down to 10:05; 10:37:30 plus one minute rounds up to 10:40.
        assertEquals(Instant.parse("2024-03-01T10:05:00Z").toEpochMilliseconds(), axis.range.first)
        assertEquals(Instant.parse("2024-03-01T10:40:00Z").toEpochMilliseconds(), axis.range.last)
    }

    @Test
    fun tickWidensWithTheRecordLength() {
        fun tickFor(length: kotlin.time.Duration) = calculateTimeAxis(start, start + length.inWholeMilliseconds).tick

        // Tick steps: under one hour gives 5 minutes, one hour 10, two hours 20, three and a half
        // hours 30.
        assertEquals(5.minutes, tickFor(59.minutes))
        assertEquals(10.minutes, tickFor(1.hours))
        assertEquals(20.minutes, tickFor(2.hours))
        assertEquals(30.minutes, tickFor(3.hours + 30.minutes))
    }

    @Test
    fun longRecordBoundsFallOnTicksAroundTheData() {
        val end = start + (3.hours + 30.minutes).inWholeMilliseconds
        val axis = calculateTimeAxis(start, end)

        assertTrue(axis.range.first <= start - 1.minutes.inWholeMilliseconds)
        assertTrue(axis.range.last >= end + 1.minutes.inWholeMilliseconds)
        assertEquals(0L, axis.range.first % 30.minutes.inWholeMilliseconds)
        assertEquals(0L, axis.range.last % 30.minutes.inWholeMilliseconds)
    }

    @Test
    fun valueRangeIsPaddedAndSnappedToTens() {
        val axis = calculateValuesRange(52f, 88f)

        // 52 to 88 becomes 40 to 100 with ticks of 5, while the wider 20 to 200 below becomes 0 to
        // 220 with ticks of 10.
        assertEquals(40f..100f, axis.range)
        assertEquals(5f, axis.tick)
    }

    @Test
    fun flatSeriesStillGetsARange() {
        // Equal bounds still get 10 on each side, 30 to 50, so the axis never has zero height.
        assertEquals(30f..50f, calculateValuesRange(40f, 40f).range)
    }

    @Test
    fun wideValueRangeUsesTicksOfTen() {
        val axis = calculateValuesRange(20f, 200f)

        assertEquals(0f..220f, axis.range)
        assertEquals(10f, axis.tick)
    }

    @Test
    fun missingBoundFallsBackToUnitRange() {
        // Either bound missing gives the fixed 0 to 1 axis with a tick of 1.
        assertEquals(FloatAxisData(0f..1f, 1f), calculateValuesRange(null, 90f))
        assertEquals(FloatAxisData(0f..1f, 1f), calculateValuesRange(null, null))
    }
}
