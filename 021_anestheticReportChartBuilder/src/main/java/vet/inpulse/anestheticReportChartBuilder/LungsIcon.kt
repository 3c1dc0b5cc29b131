/*
 * Draws the lungs drawable from the module's generated resources as a square, tinted icon. It uses
 * the same signature as the Material icon functions.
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

@Composable
fun LungsIcon(size: Dp, tint: Color) {
    Icon(
        painter = painterResource(Res.drawable.lungs),
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = tint
    )
}
