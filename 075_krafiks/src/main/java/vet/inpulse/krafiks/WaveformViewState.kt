package vet.inpulse.krafiks

import dev.romainguy.kotlin.math.Float4

/**
 * What a [WaveformApp] draws in one frame: the charts in view coordinates (pixels), the clear
 * color, an optional grid behind every chart and the scroll states that move the view.
 */
data class WaveformViewState(
    val charts: List<KrafiksChart>,
    val backgroundColor: Float4,
    val grid: Grid? = null,
    val horizontalScrollState: WaveformScrollState? = null,
    val verticalScrollState: WaveformScrollState? = null,
)
