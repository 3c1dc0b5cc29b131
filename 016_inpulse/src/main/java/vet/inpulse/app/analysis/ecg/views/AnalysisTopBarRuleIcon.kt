/*
 * Draws the Material rule glyph as a fixed 24 dp icon, tinted with the caller's color.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Rule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AnalysisTopBarRuleIcon(color: Color) {
    // The auto-mirrored glyph flips in right-to-left layouts; the null description keeps
    // accessibility services from announcing the icon itself.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Rule,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = color
    )
}
