/*
 * Draws the Material ContentCut vector mirrored left to right, at the given square size and tint.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

@Composable
fun FlippedContentCutIcon(size: Dp, tint: Color) {
    Icon(
        imageVector = Icons.Default.ContentCut,
        contentDescription = null,
        // Mirrored horizontally
        modifier = Modifier.size(size).graphicsLayer(scaleX = -1f),
        tint = tint
    )
}
