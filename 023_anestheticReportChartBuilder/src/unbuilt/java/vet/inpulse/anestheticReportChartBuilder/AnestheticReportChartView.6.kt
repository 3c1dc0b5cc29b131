/*
 * Builds the pieces of an anesthetic report chart: Compose marker symbols for systolic and
 * diastolic NIBP, SpO2 and HRV, plus the axis ranges they are plotted against. The time axis comes
 * from the first and last data timestamps and picks a tick step from the spanned duration. The
 * value axis pads the data's min and max and snaps them to multiples of ten. Both calculators are
 * plain functions with no shared state, so they can be called in any order.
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import io.github.koalaplot.core.Symbol
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import vet.inpulse.core.models.report.anesthetic_record.findLowerBound
import vet.inpulse.core.models.report.anesthetic_record.findUpperBound

@Composable
private fun NibpSystolicSymbol(shape: Shape, color: Color, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            // Turned upside down so it mirrors the diastolic symbol
            .graphicsLayer(rotationZ = 180f)
            .clip(shape)
            .background(color = color)
    )
}

@Composable
private fun NibpDiastolicSymbol(shape: Shape, color: Color, size: Dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(color = color)
    )
}

@Composable
private fun Spo2ChartIndicatorView(
    modifier: Modifier = Modifier,
    value: String,
    symbolShape: Shape,
    symbolSize: Dp,
    color: Color,
    textStyle: TextStyle,
) {
    // The symbol and the text are stacked and both centred, so the value sits inside the marker;
    // the fill is the theme background at half alpha, so plotted lines behind the marker still
    // show faintly.
    Box(modifier, contentAlignment = Alignment.Center) {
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

@Composable
private fun HrvSymbol(symbolShape: Shape, color: Color, symbolSize: Dp) {
    Symbol(
        shape = symbolShape,
        fillBrush = SolidColor(color),
        size = symbolSize,
    )
}

fun calculateTimeAxis(firstDataTime: Long? = null, lastDataTime: Long? = null): TimeAxisData {
    // Without data, show the last ten minutes
    if (firstDataTime == null) {
        // With no data, the axis ends at the current system time and the step falls back to one
        // minute.
        val now = Clock.System.now()
        val range =
            now.minus(10.minutes).toEpochMilliseconds()..now.toEpochMilliseconds()
        return TimeAxisData(range, 1.minutes)
    }

    // The axis always spans at least thirty minutes
    val endTime =
        (lastDataTime ?: firstDataTime).coerceAtLeast(firstDataTime + 30.minutes.inWholeMilliseconds)

    val timeDelta = endTime - firstDataTime

    // Example: a 2.5 h span matches the second branch and gets a 20-minute step.
    val step = when {
        timeDelta >= 3.hours.inWholeMilliseconds -> 30.minutes
        timeDelta >= 2.hours.inWholeMilliseconds -> 20.minutes
        timeDelta >= 1.hours.inWholeMilliseconds -> 10.minutes
        else -> 5.minutes
    }

    val delta = 1.minutes
    // The start and end go through findLowerBound and findUpperBound with the chosen step and a
    // one-minute delta.
    return TimeAxisData(
        firstDataTime.findLowerBound(step, delta)..endTime.findUpperBound(
            step, delta
        ), step
    )
}

fun calculateValuesRange(minValue: Float?, maxValue: Float?): FloatAxisData {
    val yAxisData = if (minValue != null && maxValue != null) {
        val range = maxValue - minValue
        val offset = range * 0.1f
        // Example: min 60 and max 120 give an offset of 6, so min = floor(5.3)·10 = 50 and max =
        // ceil(12.7)·10 = 130.
        val min = floor((minValue - offset - 1) / 10f) * 10f
        val max = ceil((maxValue + offset + 1) / 10f) * 10f
        // A span over 100 gets 10-unit ticks; the 50..130 example spans 80 and gets 5.
        val step = if (max - min > 100f) 10f else 5f

        FloatAxisData(min..max, step)
    } else {
        // If either bound is null, the fixed 0..1 range with step 1 is used.
        FloatAxisData(0f..1f, 1f)
    }
    return yAxisData
}
