/*
 * Marks the span of sample indices from start to end, drawn in one color.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.graphics.Color

data class AreaMarker(
    val start: Int,
    val end: Int,
    val color: Color = Color.Black,
)
