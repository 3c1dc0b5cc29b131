/*
 * Shows a horizontal slider between two labels for the range's lower and upper ends, and snaps
 * each drag position to a step grid before passing it to the caller. No value state is kept here.
 * The caller supplies value and must feed the reported value back in for the thumb to move. The
 * thumb sits inside a tooltip whose description comes from valueAsTextProvider.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn
import vet.inpulse.shared.utils.toString

@Composable
fun SingleSliderView(
    modifier: Modifier = Modifier,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    step: Float = 1f,
    precision: Int = 0,
    valueAsTextProvider: (Float) -> String = { it.toString(precision) },
    enabled: Boolean = true,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(16.dp),
) {
    // Remembered so that the Slider and its custom thumb share one interaction source across
    // recompositions, which lets the thumb react to the presses and drags the slider records.
    val interactionSource = remember {
        MutableInteractionSource()
    }

    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The end labels always use precision directly; valueAsTextProvider does not affect them.
        Text(
            text = valueRange.start.toString(precision),
            style = textStyle
        )

        // The tooltip text uses the caller's value, not the raw drag position, so it shows the
        // snapped number.
        Slider(
            value = value,
            onValueChange = {
                onValueChange(roundByStep(it, step, valueRange))
            },
            modifier = Modifier
                .weight(1f),
            enabled = enabled,
            valueRange = valueRange,
            interactionSource = interactionSource,
            thumb = {
                InpTooltipView(
                    contentDescription = valueAsTextProvider.invoke(value)
                ) {
                    SliderDefaults.Thumb(
                        interactionSource = interactionSource,
                        enabled = enabled
                    )
                }
            },
            track = {
                SliderDefaults.Track(
                    sliderState = it,
                    modifier = Modifier.height(8.dp),
                    enabled = enabled
                )
            }
        )

        Text(
            text = valueRange.endInclusive.toString(precision),
            style = textStyle
        )
    }
}

// Snaps the value to the nearest multiple of step, kept within range.
private fun roundByStep(value: Float, step: Float, range: ClosedFloatingPointRange<Float>): Float {
    // Multiples are counted from zero, not from the range start. For example, 7.4 with step 0.5
    // gives 14.8, which rounds to 15 and becomes 7.5.
    val rounded = (value / step).roundToInt() * step
    // Clamping covers a snap past either end. For example, with range 0..9.8 and step 1, 9.8
    // rounds to 10 and is clamped back to 9.8.
    return rounded.coerceIn(range)
}
