/*
 * Builds the two Waveform charts for an expanded PPG view, with the ir trace in the upper half of
 * the given area and the red trace in the lower half. Both draw straight from the buffers of the
 * supplied PpgChartData rather than copying samples. They take their line thickness from the chart
 * settings and share one gain derived from the optional limits. The ir trace uses the acquisition
 * PPG color, and the red trace uses plain red. The list returns ir first, then red.
 */
package vet.inpulse.app.shared.krafiks

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import kotlin.math.abs
import kotlin.math.max

import vet.inpulse.app.shared.data.PpgChartData
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.krafiks.KrafiksChart
import vet.inpulse.krafiks.Waveform
import vet.inpulse.krafiks.WaveformLabel
import vet.inpulse.krafiks.toFloat4

fun createExpandedPpgChart(
    sizeAndDensity: SizeAndDensity,
    ppgChartData: PpgChartData,
    ppgChartLimits: Pair<Float, Float>?,
    acquisitionColors: AcquisitionColors,
    chartConfig: ChartSettingsData,
): List<KrafiksChart> {
    val (width, height, density) = sizeAndDensity
    // Each trace gets half the total height, so a 400-pixel-tall area gives lanes of 200 and a
    // half-lane of 100.
    val originalChartHeight = height / 2f
    val halfOriginalChartHeight = originalChartHeight / 2f

    val irWaveform =
        Waveform(
            ppgChartData.ir.data,
        ).apply {
            setSize(width.toFloat(), -halfOriginalChartHeight)
            // Places the ir trace at the vertical middle of the upper lane, for example y = 100
            // for a 400-tall area.
            setPosition(0f, halfOriginalChartHeight * 1)
            cursorSize = 40
            // Scale so the larger absolute limit fills the lane with 15% headroom
            gain = ppgChartLimits?.let {
                    // Limits of (-2, 5) give limitAbs = 5 and gain = 1 / 5.75, about 0.174; with
                    // null limits the gain stays at 1.
                    val limitAbs = max(abs(it.second), abs(it.first))
                    1f / (limitAbs * 1.15f)
                } ?: 1f
            val color = acquisitionColors.ppg.toFloat4()
            // The label sits 4 density-scaled units in from the top-left corner, and its font size
            // is also scaled by density.
            label = WaveformLabel(
                    label = "PPG IR",
                    color = color,
                    topLeftOffsetX = 4 * density.density,
                    topLeftOffsetY = 4 * density.density,
                    textStyle = TextStyle(color = acquisitionColors.ppg, fontSize = (4f * density.density).sp),
                )
            thickness = chartConfig.chartThickness.value
            colorMin = color
            colorMax = color
            clipBounds = true
        }
    val redWaveform =
        Waveform(
            ppgChartData.red.data,
        ).apply {
            setSize(width.toFloat(), -halfOriginalChartHeight)
            // Shifted down by one lane height, so the red trace is centred in the lower lane, for
            // example y = 300 for a 400-tall area.
            setPosition(0f, halfOriginalChartHeight * 1 + originalChartHeight)
            cursorSize = 40
            // Uses the same formula as the ir trace, so both traces are scaled against the same
            // limits.
            gain = ppgChartLimits?.let {
                    val limitAbs = max(abs(it.second), abs(it.first))
                    1f / (limitAbs * 1.15f)
                } ?: 1f
            val color = Color.Red.toFloat4()
            label = WaveformLabel(
                    label = "PPG Red",
                    color = color,
                    topLeftOffsetX = 4 * density.density,
                    topLeftOffsetY = 4 * density.density,
                    textStyle = TextStyle(color = Color.Red, fontSize = (4f * density.density).sp),
                )
            thickness = chartConfig.chartThickness.value
            colorMin = color
            colorMax = color
            clipBounds = true
        }
    return listOf(
        irWaveform,
        redWaveform,
    )
}
