/*
 * Draws the Material logout glyph as a fixed 24 dp icon, tinted with the caller's color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AnalysisTopBarLogoutIcon(color: Color) {
    // The auto-mirrored variant flips horizontally in right-to-left layouts; the null description
    // means accessibility services skip it.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Logout,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color
    )
}
