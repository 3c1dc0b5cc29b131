/*
 * Draws Material 3 sliders in a row, with the minimum as text, the slider filling the remaining
 * width, and the maximum as text. Neither composable keeps the chosen value, so the caller must
 * feed each reported change back in, or the thumbs return to the old value on recomposition. The
 * range variant snaps both ends to multiples of a step before reporting them. The single variant
 * passes raw values straight through. Each thumb sits in a tooltip whose description is the
 * current value.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import vet.inpulse.shared.utils.toString

/**
 * Both ends are reported through onValueChangeFinished on every slider move, not only when a drag
 * ends, because that callback is wired to the slider's onValueChange.
 */
@Composable
fun RangeSliderView(
    value: ClosedFloatingPointRange<Float>,
    valueRange: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValueChangeFinished: (Float, Float) -> Unit,
    step: Float = 0.5f,
) {
    // Each thumb has its own source, given to both the slider and that thumb's Thumb, so each
    // thumb reacts only to interaction on its own end.
    val startInteractionSource = remember {
        MutableInteractionSource()
    }

    val endInteractionSource = remember {
        MutableInteractionSource()
    }

    // The keys rebuild the lambda when the step, the range or the callback changes; without them
    // it would keep rounding with the values from the first composition.
    val onChange = remember(step, valueRange, onValueChangeFinished) {
        { range: ClosedFloatingPointRange<Float> ->
            val start = range.start.roundByStep(step, valueRange)
            val end = range.endInclusive.roundByStep(step, valueRange)
            onValueChangeFinished(start, end)
        }
    }

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // toInt truncates, so a range of 0.5 to 9.9 is labelled 0 and 9.
        Text(
            text = valueRange.start.toInt().toString(),
            modifier = Modifier
                .padding(end = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )

        RangeSlider(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            valueRange = valueRange,
            startInteractionSource = startInteractionSource,
            endInteractionSource = endInteractionSource,
            startThumb = { state ->
                InpTooltipView(contentDescription = state.activeRangeStart.toString(1)) {
                    SliderDefaults.Thumb(
                        interactionSource = startInteractionSource,
                        enabled = enabled,
                        thumbSize = DpSize(4.dp, 24.dp),
                    )
                }
            },
            endThumb = { state ->
                InpTooltipView(contentDescription = state.activeRangeEnd.toString(1)) {
                    SliderDefaults.Thumb(
                        interactionSource = endInteractionSource,
                        enabled = enabled,
                        thumbSize = DpSize(4.dp, 24.dp),
                    )
                }
            },
            track = {
                SliderDefaults.Track(
                    rangeSliderState = it,
                    modifier = Modifier
                        .height(8.dp),
                    enabled = enabled,
                    thumbTrackGapSize = 2.dp,
                )
            },
        )

        Text(
            text = valueRange.endInclusive.toInt().toString(),
            modifier = Modifier
                .padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Values reach onValueChange unrounded. Snapping comes only from steps, the number of stops
 * between the ends, so a range of 0 to 10 with steps = 9 yields whole numbers. getEdgeText
 * defaults to Float.toString, which gives labels such as 0.0.
 */
@Composable
fun SliderView(
    modifier: Modifier = Modifier,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    getItemText: @Composable (Float, Int) -> String = { it: Float, precision: Int -> it.toString(precision) },
    getEdgeText: @Composable (Float) -> String = { it.toString() },
    onValueChange: (Float) -> Unit,
) {
    val interactionSource = remember {
        MutableInteractionSource()
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = getEdgeText(valueRange.start),
            modifier = Modifier
                .padding(end = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )

        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            valueRange = valueRange,
            steps = steps,
            interactionSource = interactionSource,
            thumb = { state ->
                InpTooltipView(contentDescription = getItemText(state.value, 1)) {
                    // The thumb is always drawn enabled, since this composable takes no enabled
                    // parameter.
                    SliderDefaults.Thumb(
                        interactionSource = interactionSource,
                        enabled = true,
                        thumbSize = DpSize(4.dp, 24.dp),
                    )
                }
            },
            track = {
                SliderDefaults.Track(
                    sliderState = it,
                    thumbTrackGapSize = 2.dp,
                )
            },
        )

        Text(
            text = getEdgeText(valueRange.endInclusive),
            modifier = Modifier
                .padding(start = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Rounds to the nearest multiple of step, counted from zero, then clamps into range. For example,
 * 3.3 with step 0.5 gives 6.6, which rounds to 7 and becomes 3.5; with a range of 0 to 3 it is
 * clamped to 3.0. A range start such as 0.2 is reached only by clamping. A zero step divides to
 * infinity or NaN, and NaN makes roundToInt throw.
 */
private fun Float.roundByStep(step: Float, range: ClosedFloatingPointRange<Float>) =
    (this / step).roundToInt()
        .times(step)
        .coerceIn(range)
