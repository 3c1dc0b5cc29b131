/*
 * Supplies a trending-down glyph for result-chart rows, sized 18dp and tinted with the temperature
 * color of the current acquisitionColorsStyle, like the sibling icons.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * The AutoMirrored variant flips horizontally in right-to-left layouts, so the arrow points the
 * other way there.
 */
internal val ResultChartTrendingDownIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.TrendingDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = acquisitionColorsStyle.current.temperature
    )
}
