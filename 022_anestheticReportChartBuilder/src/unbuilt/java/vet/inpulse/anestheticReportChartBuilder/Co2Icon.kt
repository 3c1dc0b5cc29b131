/*
 * Draws the filled material CO2 vector as a square icon of the given size, recolored entirely with
 * the given tint.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Co2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object Co2Icon{
    @Composable
    fun Show(size: Dp, tint: Color){
        Icon(
            modifier = Modifier
                .size(size),
            imageVector = Icons.Default.Co2,
            contentDescription = null,
            tint = tint
        )
    }
}
