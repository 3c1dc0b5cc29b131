/*
 * Draws the end handle of a range slider as a Material 3 thumb, a narrow 4 by 24 dp bar that can
 * be passed directly as a composable thumb slot.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

internal class RangeSliderEndThumb(
    private val endInteractionSource: MutableInteractionSource,
    private val enabled: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Pressed and dragged visuals come from this interaction source, so it must be the same
        // one the range slider uses for its end value.
        SliderDefaults.Thumb(
            interactionSource = endInteractionSource,
            enabled = enabled,
            thumbSize = DpSize(4.dp, 24.dp)
        )
    }
}
