package vet.inpulse.app.shared.krafiks

import androidx.compose.ui.graphics.Color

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

/**
 * Builds two stacked lanes, IR on top and red below, each half the given height.
 */
fun createExpandedPpgChart(
    sizeAndDensity: SizeAndDensity,
    ppgChartData: PpgChartData,
    ppgChartLimits: Pair<Float, Float>?,
    acquisitionColors: AcquisitionColors,
    chartConfig: ChartSettingsData,
): List<KrafiksChart> {
    val (width, height, density) = sizeAndDensity
    val originalChartHeight = height / 2f
    val halfOriginalChartHeight = originalChartHeight / 2f

    val irWaveform =
        Waveform(
            ppgChartData.ir.data,
        ).apply {
            // Negative height flips the lane so larger values draw upward from its baseline.
            setSize(width, -halfOriginalChartHeight)
            // Baseline sits at the middle of the top half: height 400 gives baseline 100 and lane
            // span 100.
            setPosition(0f, halfOriginalChartHeight * 1)
            setCursorSize(40)
            // Scale so the larger absolute limit fills the lane with 15% headroom
            setGain(
                ppgChartLimits?.let {
                    val limitAbs = max(abs(it.second), abs(it.first))
                    1f / (limitAbs * 1.15f)
                } ?: 1f,
            )
            val color = acquisitionColors.ppg.toFloat4()
            setLabel(
                WaveformLabel(
                    labelText = "PPG IR",
                    labelColor = color,
                    padding = 4 * density.density,
                    textSize = 4f * density.density,
                ),
            )
            setThickness(chartConfig.chartThickness.value)
            setColorMin(color)
            setColorMax(color)
            // Clipping keeps samples beyond the headroom from drawing into the other lane.
            setClipBounds(true)
        }
    val redWaveform =
        Waveform(
            ppgChartData.red.data,
        ).apply {
            setSize(width, -halfOriginalChartHeight)
            // Offset by one full half-height so the red baseline lands in the lower half, at 300
            // for height 400.
            setPosition(0f, halfOriginalChartHeight * 1 + originalChartHeight)
            setCursorSize(40)
            setGain(
                ppgChartLimits?.let {
                    val limitAbs = max(abs(it.second), abs(it.first))
                    1f / (limitAbs * 1.15f)
                } ?: 1f,
            )
            val color = Color.Red.toFloat4()
            setLabel(
                WaveformLabel(
                    labelText = "PPG Red",
                    labelColor = color,
                    padding = 4 * density.density,
                    textSize = 4f * density.density,
                ),
            )
            setThickness(chartConfig.chartThickness.value)
            setColorMin(color)
            setColorMax(color)
            setClipBounds(true)
        }
    return listOf(
        irWaveform,
        redWaveform,
    )
}
