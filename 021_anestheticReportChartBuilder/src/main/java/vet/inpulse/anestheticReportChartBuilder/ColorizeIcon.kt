/*
 * Draws the Material Colorize vector at a square size in a tint the caller chooses. It uses the
 * same size-and-tint signature as the other icon functions here.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Colorize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Composable
fun ColorizeIcon(size: Dp, tint: Color) {
    // Passing null as the content description means screen readers do not announce this icon.
    Icon(
        imageVector = Icons.Default.Colorize,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = tint
    )
}
