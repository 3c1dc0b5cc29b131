package vet.inpulse.anestheticReportChartBuilder

import kotlin.time.Duration

/**
 * Time axis shared by the chart sections: the visible range in epoch milliseconds and the spacing
 * of its major ticks.
 */
data class TimeAxisData(
    val range: LongRange,
    val tick: Duration,
)

/**
 * Value axis of the resume chart: the visible range and the spacing of its ticks.
 */
data class FloatAxisData(
    val range: ClosedFloatingPointRange<Float>,
    val tick: Float,
)
