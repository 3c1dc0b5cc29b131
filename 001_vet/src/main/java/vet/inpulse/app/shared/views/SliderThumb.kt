/*
 * Draws a single-value slider handle as a Material 3 thumb sized 4 by 24 dp, usable directly as a
 * composable thumb slot.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

internal class SliderThumb(
    private val interactionSource: MutableInteractionSource
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Enabled is fixed to true, so this thumb never takes the disabled style.
        SliderDefaults.Thumb(
            interactionSource = interactionSource,
            enabled = true,
            thumbSize = DpSize(4.dp, 24.dp)
        )
    }
}
