/*
 * Draws the filled material scissors vector at the given square size and tint, flipped
 * left-to-right and without an accessibility label.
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

internal object ContentCutIcon{
    @Composable
    fun Show(size: Dp, tint: Color){
        Icon(
            modifier = Modifier
                .size(size)
                // mirror the icon horizontally
                .graphicsLayer(
                    scaleX = -1f
                ),
            imageVector = Icons.Default.ContentCut,
            contentDescription = null,
            tint = tint
        )
    }
}
