/*
 * Draws the Material tune glyph as a fixed 24 dp icon, tinted with the caller's color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AnalysisTopBarTuneIcon(color: Color) {
    // The fixed size ignores the parent's constraints, and the null description means
    // accessibility services treat the icon as decorative.
    Icon(
        imageVector = Icons.Default.Tune,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color
    )
}
