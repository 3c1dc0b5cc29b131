/*
 * Supplies a clock glyph for result-chart rows. It is drawn at 18dp and tinted with the
 * temperature color read from acquisitionColorsStyle.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * The RowScope receiver means this can only be invoked inside a Row; the null contentDescription
 * marks it as decorative for accessibility.
 */
internal val ResultChartClockIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Schedule,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = acquisitionColorsStyle.current.temperature
    )
}
