/*
 * Builds two labelled Compose sliders: a two-thumb range picker and a single-value picker, each
 * with text labels showing the bounds of valueRange on either side. The range picker snaps both
 * ends to multiples of step inside valueRange and then passes them to its callback, while the
 * single picker passes raw values straight through. Each thumb is drawn as an InpTooltipView. Its
 * tooltip content receives that thumb's interaction source, which is remembered across
 * recompositions.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn
import vet.inpulse.shared.utils.toString

/**
 * Thumbs are drawn from value alone, so they move only when the caller feeds the snapped start and
 * end back in as a new value.
 */
@Composable
@Suppress("LongMethod")
fun RangeSliderView(
    value: ClosedFloatingPointRange<Float>,
    valueRange: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValueChangeFinished: (Float, Float) -> Unit,
    step: Float = .5f,
) {
    // Each thumb gets its own source, so each tooltip sees only its own thumb's interactions.
    val startInteractionSource = remember { MutableInteractionSource() }
    val endInteractionSource = remember { MutableInteractionSource() }

    // Keyed on step, valueRange and the callback, so the lambda is rebuilt rather than rounding
    // with stale values. It runs on every drag change. Example: with step 0.5 and range 0..10, an
    // end of 7.3 gives 14.6, which rounds to 15 and becomes 7.5. A start of -0.2 gives -0.4, which
    // rounds to 0 and becomes 0.
    val onValueChangeRange = remember(step, valueRange, onValueChangeFinished) {
        { range: ClosedFloatingPointRange<Float> ->
            val start = range.start.roundByStep(step, valueRange)
            val end = range.endInclusive.roundByStep(step, valueRange)
            onValueChangeFinished(start, end)
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // toInt truncates toward zero, so a bound of 2.9 is labelled "2".
        Text(
            text = valueRange.start.toInt().toString(),
            modifier = Modifier.padding(end = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // A weight of 1f lets the slider take all the width left between the two labels.
        RangeSlider(
            value = value,
            onValueChange = onValueChangeRange,
            modifier = Modifier.weight(weight = 1f),
            enabled = enabled,
            valueRange = valueRange,
            startInteractionSource = startInteractionSource,
            endInteractionSource = endInteractionSource,
            startThumb = {
                InpTooltipView(
                    content = it.activeRangeStart.toString(1),
                    toolTipContent = { startTooltipContent(startInteractionSource, enabled) },
                )
            },
            endThumb = {
                InpTooltipView(
                    content = it.activeRangeEnd.toString(1),
                    toolTipContent = { endTooltipContent(endInteractionSource, enabled) },
                )
            },
            track = {
                SliderDefaults.Track(
                    rangeSliderState = it,
                    modifier = Modifier.height(8.dp),
                    enabled = enabled,
                    thumbTrackGapSize = 2.dp,
                )
            },
        )
        Text(
            text = valueRange.endInclusive.toInt().toString(),
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Rounds to the nearest multiple of step, kept inside range.
private fun Float.roundByStep(step: Float, range: ClosedFloatingPointRange<Float>): Float =
    (this / step).roundToInt()
        .times(step)
        .coerceIn(range)

/**
 * Values reach onValueChange unrounded; a steps count above zero makes Slider itself restrict the
 * thumb to that many evenly spaced interior points.
 */
@Composable
fun SliderView(
    modifier: Modifier = Modifier,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    getItemText: @Composable (value: Float, scale: Int) -> String = { value, scale -> value.toString(scale) },
    onValueChange: (Float) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Unlike the range version, the bounds use Float.toString here, so 0f is shown as "0.0".
        Text(
            text = valueRange.start.toString(),
            modifier = Modifier.padding(end = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Thumb text comes from getItemText with scale 1; by default it is formatted by the shared
        // toString(scale).
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(weight = 1f),
            interactionSource = interactionSource,
            steps = steps,
            thumb = { InpTooltipView(content = getItemText(it.value, 1)) { sliderTooltipContent(interactionSource) } },
            track = { SliderDefaults.Track(sliderState = it) },
            valueRange = valueRange,
        )
        Text(
            text = valueRange.endInclusive.toString(),
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
