package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.koalaplot.core.xygraph.LinearAxisModel
import io.github.koalaplot.core.xygraph.TickValues
import kotlin.math.round
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

/**
 * Axis model for time axes. The time axis is linear as a function of the orientation used (horizontal or vertical
 * axis). This class is able to generate ticks that make sense for time based axes.
 */
@Suppress("MagicNumber")
class KoalaTimeAxisModel(
    override val range: LongRange,
    override val minimumMajorTickSpacing: Dp = 0.dp,
    private val majorStep: Duration,
) : LinearAxisModel<Long> {

    /**
     * Zero when the range is a single point; computeOffset then divides by zero and offsetToValue
     * always returns range.first.
     */
    private val deltaTime = range.last - range.first
    override fun computeTickValues(axisLength: Dp): TickValues<Long> {
        val majorTicks = calculateTicks(majorStep)
        val minorTicks = calculateTicks(1.minutes)

        return object : TickValues<Long> {
            override val majorTickValues: List<Long> = majorTicks
            override val minorTickValues: List<Long> = minorTicks
        }
    }

    override fun computeOffset(point: Long): Float {
        // Linear map from the range to 0..1, with range.first at 0 and range.last at 1.
        return ((point - range.first).toDouble() / deltaTime).toFloat()
    }

    fun offsetToValue(offset: Float): Long {
        val value = range.first + offset.toDouble() * deltaTime
        return round(value).toLong()
    }

    // Ticks cover at most the last 8 hours of the range; the range end is always the last tick.
    private fun calculateTicks(step: Duration): List<Long> {
        // Range bounds are epoch-style milliseconds, so they convert directly to Durations and
        // back without scaling.
        val end = range.last.milliseconds
        var start = range.first.milliseconds
        if (end - start > 8.hours) {
            start = end - 8.hours
        }
        return buildList {
            var current = start
            while (current < end) {
                add(current.inWholeMilliseconds)
                // Steps to the next step boundary, so only the first tick can be off-grid. With a
                // 15 minute step and start at 10:07, ticks land on 10:07, 10:15, 10:30 and so on.
                current = ceil(current, step)
            }
            // Added even when it falls just after a boundary tick, so the last two ticks can sit
            // very close together.
            add(range.last)
        }
    }
}

/** Next multiple of [step] strictly after [value]. */
private fun ceil(value: Duration, step: Duration): Duration {
    val stepMillis = step.inWholeMilliseconds
    return ((value.inWholeMilliseconds / stepMillis + 1) * stepMillis).milliseconds
}
