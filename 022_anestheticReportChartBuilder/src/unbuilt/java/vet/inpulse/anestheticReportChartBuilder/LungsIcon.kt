/*
 * Draws the module's bundled lungs drawable as a square icon of the given size and tint, with no
 * accessibility label.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.anestheticReportChartBuilder.generated.resources.Res
import vet.inpulse.anestheticReportChartBuilder.generated.resources.lungs

internal object LungsIcon{
    @Composable
    fun Show(size: Dp, tint: Color){
        Icon(
            modifier = Modifier
                .size(size),
            painter = painterResource(Res.drawable.lungs),
            contentDescription = null,
            tint = tint
        )
    }
}
