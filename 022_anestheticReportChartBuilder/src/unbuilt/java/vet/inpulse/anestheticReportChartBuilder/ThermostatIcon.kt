/*
 * Draws the filled material Thermostat vector as a square icon of the given size and tint.
 */
package vet.inpulse.anestheticReportChartBuilder

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object ThermostatIcon{
    @Composable
    fun Show(size: Dp, tint: Color){
        // Icon paints the whole vector in the single tint color, replacing any color the vector
        // carries.
        Icon(
            modifier = Modifier
                .size(size),
            imageVector = Icons.Default.Thermostat,
            contentDescription = null,
            tint = tint
        )
    }
}
