/*
 * Draws the filled material Colorize vector as a square of the given size, painted in the tint
 * color.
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

internal object ColorizeIcon{
    @Composable
    fun Show(size: Dp, tint: Color){
        Icon(
            modifier = Modifier
                .size(size),
            imageVector = Icons.Default.Colorize,
            contentDescription = null,
            tint = tint
        )
    }
}
