/*
 * Supplies an earthquake glyph for result-chart rows from a generated drawable resource, sized
 * 18dp and tinted with the temperature color of the current acquisitionColorsStyle.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.earthquake
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * painterResource loads the drawable during composition, and the RowScope receiver restricts calls
 * to a Row slot.
 */
internal val ResultChartEarthquakeIcon: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.earthquake),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = acquisitionColorsStyle.current.temperature
    )
}
