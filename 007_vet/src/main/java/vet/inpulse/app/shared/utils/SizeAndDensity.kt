/*
 * Holds a pixel width and height with the Density needed to convert them.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.ui.unit.Density

data class SizeAndDensity(
    val widthPx: Int,
    val heightPx: Int,
    val density: Density,
)
