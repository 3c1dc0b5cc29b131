/*
 * Turns a measured rectangle into a two-line label: its width passed through xAxis gives a
 * duration, and its height passed through yAxis gives an amplitude, using the stored scale and
 * gain.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import vet.inpulse.shared.models.EcgGain

internal class AmplitudeAndDurationLabel(
    private val chartSamplingFrequency: Float,
    private val gain: EcgGain,
    private val ampStr: String,
    private val durStr: String,
    private val pixelsPerSample: State<Float>,
    private val pixelsPerMilliVolt: State<Float>
) : @Composable (Size) -> String {

    @Composable
    override fun invoke(size: Size): String {
        val (x, y) = size
        // Reading each State value here makes the label recompose when the scale changes.
        val duration = x.xAxis(pixelsPerSample.value, chartSamplingFrequency)
        val amplitude = y.yAxis(pixelsPerMilliVolt.value, gain.gainValue)

        return "$ampStr: $amplitude mV\n$durStr: $duration ms"
    }
}
