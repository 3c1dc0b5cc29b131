/*
 * Formats a vertical pixel position as a millivolt label, converting it through yAxis with the
 * current pixels-per-millivolt scale and the gain value.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vet.inpulse.shared.models.EcgGain

internal class YAxisLabel(
    private val gain: EcgGain,
    private val pixelsPerMilliVolt: State<Float>
) : @Composable (Float) -> String {

    @Composable
    override fun invoke(y: Float): String {
        return "${y.yAxis(pixelsPerMilliVolt.value, gain.gainValue)} mV"
    }
}
