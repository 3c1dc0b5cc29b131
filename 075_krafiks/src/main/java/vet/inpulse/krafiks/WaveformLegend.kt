package vet.inpulse.krafiks

import androidx.compose.ui.text.TextStyle

/**
 * Axis legend of a [Waveform]: the texts are spread evenly along the axis, first to last.
 */
data class WaveformLegend(
    val legend: List<String>,
    val textStyle: TextStyle? = null,
)
