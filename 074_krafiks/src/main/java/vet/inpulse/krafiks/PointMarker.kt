package vet.inpulse.krafiks

import androidx.compose.ui.graphics.Color

/**
 * Marks the sample at index with a dot of the given thickness, drawn on the trace value.
 */
data class PointMarker(
    val index: Int,
    val thickness: Float,
    val color: Color = Color.Black,
)
