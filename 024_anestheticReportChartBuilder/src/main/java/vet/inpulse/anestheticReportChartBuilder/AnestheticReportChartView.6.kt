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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import io.github.koalaplot.core.Symbol
import vet.inpulse.core.models.report.anesthetic_record.findLowerBound
import vet.inpulse.core.models.report.anesthetic_record.findUpperBound
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.LongRange
import kotlin.ranges.coerceAtLeast
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

// Part of the anesthetic report chart view: the symbol composables used by the
// chart indicators, and the helpers that compute the time and value axis ranges.

@Composable
private fun NibpSystolicSymbol(shape: Shape, color: Color, size: Dp) = Box(
    modifier = Modifier
        .size(size)
        .graphicsLayer(rotationZ = 180f)
        .clip(shape)
        .background(color)
)

@Composable
private fun NibpDiastolicSymbol(shape: Shape, color: Color, size: Dp) = Box(
    modifier = Modifier
        .size(size)
        .clip(shape)
        .background(color)
)

@Composable
private fun Spo2ChartIndicatorView(
    modifier: Modifier = Modifier,
    value: String,
    symbolShape: Shape,
    symbolSize: Dp,
    color: Color,
    textStyle: TextStyle
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Symbol(
            shape = symbolShape,
            size = symbolSize,
            fillBrush = SolidColor(MaterialTheme.colorScheme.background.copy(alpha = 0.5f)),
            outlineBrush = SolidColor(color)
        )
        Text(
            text = value,
            color = color,
            style = textStyle
        )
    }
}

@Composable
private fun HrvSymbol(symbolShape: Shape, color: Color, symbolSize: Dp) = Symbol(
    shape = symbolShape,
    size = symbolSize,
    fillBrush = SolidColor(color)
)

fun calculateTimeAxis(firstDataTime: Long? = null, lastDataTime: Long? = null): TimeAxisData {
    // With no data the axis shows the last ten minutes up to now, with a tick every minute.
    if (firstDataTime == null) {
        val current = Clock.System.now()
        val visibleRange = LongRange(
            current.minus(10.minutes).toEpochMilliseconds(),
            current.toEpochMilliseconds()
        )
        return TimeAxisData(
            visibleRange = visibleRange,
            minorTick = 1.minutes
        )
    }

    // The axis always spans at least 30 minutes past the first sample, so a single sample or a
    // short record still gets a readable width.
    val lastTime = (lastDataTime ?: firstDataTime).coerceAtLeast(firstDataTime + 30.minutes.inWholeMilliseconds)

    // Time axis logic
    val duration = lastTime - firstDataTime
    // Tick width grows with the span to keep the tick count small: 3 hours gives 30-minute ticks,
    // 45 minutes gives 5-minute ticks.
    val widthTick = when {
        duration >= 3.hours.inWholeMilliseconds -> 30.minutes
        duration >= 2.hours.inWholeMilliseconds -> 20.minutes
        duration >= 1.hours.inWholeMilliseconds -> 10.minutes
        else -> 5.minutes
    }

    return TimeAxisData(
        visibleRange = LongRange(
            firstDataTime.findLowerBound(widthTick, 1.minutes),
            lastTime.findUpperBound(widthTick, 1.minutes)
        ),
        minorTick = widthTick
    )
}

fun calculateValuesRange(minValue: Float?, maxValue: Float?): FloatAxisData {
    if (minValue != null && maxValue != null) {
        // Value axis logic: ticks every 5, or every 10 when the range spans more than 100.
        val visibleValueRange = maxValue - minValue
        // Ten percent of the spread is added on each side, then both ends snap outward to
        // multiples of 10: 52..88 becomes 40..100.
        val padding = visibleValueRange * 0.1f

        // The extra 1 keeps a flat series off the edges: with min 40 and max 40 the padding is 0
        // and the range becomes 30..50 instead of 40..40.
        val rangeStart = floor((minValue - padding - 1) / 10f) * 10f
        val rangeEnd = ceil((maxValue + padding + 1) / 10f) * 10f

        val valueTick = if (rangeEnd - rangeStart > 100f) 10f else 5f

        return FloatAxisData(
            visibleRange = rangeStart..rangeEnd,
            tick = valueTick
        )
    }

    // With no values (or only one bound) the axis falls back to 0..1 with a tick of 1.
    return FloatAxisData(
        visibleRange = 0f..1f,
        tick = 1f
    )
}
