package vet.inpulse.krafiks

import androidx.compose.ui.text.TextStyle
import dev.romainguy.kotlin.math.Float4

/**
 * Text drawn at the top-left corner of a chart, moved by [topLeftOffsetX] / [topLeftOffsetY]
 * pixels. The text is painted with [textStyle], which by default takes [color].
 */
data class WaveformLabel(
    val label: String,
    val color: Float4 = Float4(0f, 0f, 0f, 1f),
    val topLeftOffsetX: Float = 0f,
    val topLeftOffsetY: Float = 0f,
    val textStyle: TextStyle? = TextStyle(color = color.toColor()),
)
