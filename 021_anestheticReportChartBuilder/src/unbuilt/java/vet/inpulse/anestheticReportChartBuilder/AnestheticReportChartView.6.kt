/*
 * Computes the ranges and tick spacing for a chart's time axis and value axis, and draws small
 * marker symbols for NIBP, SpO2 and HRV readings. The two calculate functions are pure: each takes
 * optional bounds and returns TimeAxisData or FloatAxisData. The composables are private and share
 * no state.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.TextStyle
import io.github.koalaplot.core.Symbol
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.hours
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportMonitorEvent
import vet.inpulse.core.models.report.anesthetic_record.findLowerBound
import vet.inpulse.core.models.report.anesthetic_record.findUpperBound
import vet.inpulse.core.models.report.shared.ReportNibpResult

fun calculateTimeAxis(
    firstDataTime: Long? = null,
    lastDataTime: Long? = null,
): TimeAxisData {
    // With no data the axis shows the ten minutes before now, with one-minute ticks, and
    // lastDataTime is ignored.
    if (firstDataTime == null) {
        val now = Clock.System.now()
        return TimeAxisData(
            range = (now - 10.minutes).toEpochMilliseconds()..now.toEpochMilliseconds(),
            tick = 1.minutes,
        )
    }

    val endTime = lastDataTime ?: firstDataTime
    val minRangeAfterData = firstDataTime + 30.minutes.inWholeMilliseconds
    // The axis always spans at least 30 minutes from the first sample. For example, data from
    // minute 0 to minute 12 gives rangeEnd at minute 30, a span of 30 minutes and 5-minute ticks.
    val rangeEnd = maxOf(endTime, minRangeAfterData)
    val actualTimeSpan = rangeEnd - firstDataTime

    // Tick spacing grows with the span. For example, a span of 2.5 hours falls in the second
    // branch and gets 20-minute ticks.
    val majorTick = when {
        actualTimeSpan >= 3.hours.inWholeMilliseconds -> 30.minutes
        actualTimeSpan >= 2.hours.inWholeMilliseconds -> 20.minutes
        actualTimeSpan >= 1.hours.inWholeMilliseconds -> 10.minutes
        else -> 5.minutes
    }

    val minuteRounding = 1.minutes
    // Both bounds are passed through findLowerBound and findUpperBound with the chosen tick and
    // one-minute rounding, and their results become the range unchanged.
    val roundedStart = findLowerBound(firstDataTime, majorTick, minuteRounding)
    val roundedEnd = findUpperBound(rangeEnd, majorTick, minuteRounding)

    return TimeAxisData(
        range = roundedStart..roundedEnd,
        tick = majorTick,
    )
}

fun calculateValuesRange(
    minValue: Float?,
    maxValue: Float?,
): FloatAxisData {
    // If either bound is missing, the axis falls back to 0..1 with a tick of 1.
    if (minValue == null || maxValue == null) {
        return FloatAxisData(0f..1f, 1f)
    }

    // For min 60 and max 120, padding is 6, so friendlyMin is floor(53/10)*10 = 50 and friendlyMax
    // is ceil(127/10)*10 = 130.
    val dataRange = maxValue - minValue
    val padding = dataRange * 0.1f // 10% padding

    // Round the bounds outward to multiples of 10.
    val friendlyMin = floor((minValue - padding - 1f) / 10f) * 10
    // The extra 1 keeps a margin when min equals max. For example, 50 and 50 give 40..60.
    val friendlyMax = ceil((maxValue + padding + 1f) / 10f) * 10

    val friendlyRange = friendlyMax - friendlyMin
    // Ranges wider than 100 get ticks every 10; narrower ones get ticks every 5.
    val tick = if (friendlyRange > 100f) {
        10f
    } else {
        5f
    }

    return FloatAxisData(friendlyMin..friendlyMax, tick)
}

/**
 * Draws the diastolic box turned upside down. graphicsLayer comes before clip and background, so
 * both the shape and its fill are rotated.
 */
@Composable
private fun NibpSystolicSymbol(
    shape: Shape,
    color: Color,
    size: Dp,
) {
    // Rotate the symbol by 180 degrees.
    Box(
        modifier = Modifier
            .size(size)
            .graphicsLayer(rotationZ = 180f)
            .clip(shape)
            .background(color)
    )
}

/**
 * Draws a plain box clipped to the shape and filled with the colour, with no rotation.
 */
@Composable
private fun NibpDiastolicSymbol(
    shape: Shape,
    color: Color,
    size: Dp,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(color)
    )
}

/**
 * Displays the SpO2 value centered over a symbol filled with a half-transparent
 * background colour and outlined in [color].
 */
@Suppress("SameParameterValue")
@Composable
private fun Spo2ChartIndicatorView(
    modifier: Modifier = Modifier,
    value: String,
    symbolShape: Shape,
    symbolSize: Dp,
    color: Color,
    textStyle: TextStyle
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The symbol is drawn first so the text lies on top of it, centred by the Box.
        Symbol(
            shape = symbolShape,
            size = symbolSize,
            fillBrush = SolidColor(MaterialTheme.colorScheme.background.copy(alpha = 0.5f)),
            outlineBrush = SolidColor(color),
        )
        Text(
            text = value,
            color = color,
            style = textStyle
        )
    }
}

/**
 * Fills the symbol with solid colour and passes no outline brush.
 */
@Composable
private fun HrvSymbol(
    symbolShape: Shape,
    color: Color,
    symbolSize: Dp,
) {
    Symbol(
        shape = symbolShape,
        size = symbolSize,
        fillBrush = SolidColor(color),
    )
}
