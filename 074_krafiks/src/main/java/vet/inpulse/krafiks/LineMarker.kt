package vet.inpulse.krafiks

import androidx.compose.ui.graphics.Color

/**
 * Marks the sample at index with a vertical line across the chart, thickness pixels wide.
 */
data class LineMarker(
    val index: Int,
    val thickness: Float,
    val color: Color = Color.Black,
)
