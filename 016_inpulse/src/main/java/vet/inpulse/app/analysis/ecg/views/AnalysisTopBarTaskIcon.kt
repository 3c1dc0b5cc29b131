/*
 * Draws the Material task glyph as a fixed 24 dp icon, tinted with the caller's color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Task
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AnalysisTopBarTaskIcon(color: Color) {
    // The null content description makes accessibility services skip the icon, so any spoken label
    // has to come from its container.
    Icon(
        imageVector = Icons.Default.Task,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color
    )
}
