/*
 * Turns a slider value into display text by passing it and the requested precision to the shared
 * toString extension.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.Composable
import vet.inpulse.shared.utils.toString

internal object SliderValueFormatter : @Composable (Float, Int) -> String {

    @Composable
    override fun invoke(value: Float, precision: Int): String {
        return value.toString(precision)
    }
}
