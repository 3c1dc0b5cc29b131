/*
 * Draws a slider that picks a whole-number step from 1 to 20 and passes each new value to a
 * callback.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import kotlin.math.ceil

private class HistogramSliderContent(
    private val step: Int,
    private val onStepChanged: (Int) -> Unit,
    private val stepInteractionSource: MutableInteractionSource
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The slider shows only the passed step, so it moves when the caller supplies the new
        // value.
        Slider(
            value = step.toFloat(),
            onValueChange = { onStepChanged(ceil(it).toInt()) },
            valueRange = 1f..20f,
            thumb = {
                SliderThumbContent(stepInteractionSource)
            }
        )
    }
}
