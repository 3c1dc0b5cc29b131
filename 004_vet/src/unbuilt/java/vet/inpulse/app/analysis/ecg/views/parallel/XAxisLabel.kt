/*
 * Formats a horizontal pixel position as a millisecond label, converting it through xAxis with the
 * current pixels-per-sample scale and the sampling frequency.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class XAxisLabel(
    private val chartSamplingFrequency: Float,
    private val pixelsPerSample: State<Float>
) : @Composable (Float) -> String {

    @Composable
    override fun invoke(x: Float): String {
        return "${x.xAxis(pixelsPerSample.value, chartSamplingFrequency)} ms"
    }
}
