/*
 * Draws the Material brightness-medium glyph as a fixed 24 dp icon, tinted with whatever color the
 * caller passes.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AnalysisTopBarBrightnessIcon(color: Color) {
    // The null content description leaves the icon unannounced by accessibility services, so the
    // surrounding control must supply the label.
    Icon(
        imageVector = Icons.Default.BrightnessMedium,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color
    )
}
