/*
 * Draws the Material pets glyph as a fixed 24 dp icon, tinted with the caller's color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AnalysisTopBarPetsIcon(color: Color) {
    // The null content description marks the icon as decorative for accessibility services, so the
    // enclosing control must carry the label.
    Icon(
        imageVector = Icons.Default.Pets,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color
    )
}
