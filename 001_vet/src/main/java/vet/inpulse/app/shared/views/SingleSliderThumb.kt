/*
 * Draws a slider thumb as a function object, holding the interaction source and enabled flag and
 * rendering the Material 3 default thumb resized to a 4 by 24 dp bar.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/**
 * Because it implements the composable function type, an instance can be passed where a thumb
 * lambda is expected.
 */
class SingleSliderThumb(
    private val interactionSource: MutableInteractionSource,
    private val enabled: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Narrow vertical bar thumb
        SliderDefaults.Thumb(
            interactionSource = interactionSource,
            enabled = enabled,
            thumbSize = DpSize(4.dp, 24.dp)
        )
    }
}
