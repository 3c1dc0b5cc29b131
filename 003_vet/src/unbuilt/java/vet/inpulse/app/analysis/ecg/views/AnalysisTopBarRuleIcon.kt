/*
 * Supplies a composable lambda that draws the Material Rule icon at a fixed 24dp size, tinted with
 * the caller's color.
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

/**
 * Rule is taken from the auto-mirrored set, so right-to-left layouts show it flipped; with
 * contentDescription null, screen readers skip it.
 */
val AnalysisTopBarRuleIcon: @Composable (color: Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Rule,
        tint = color,
        modifier = Modifier
            .size(24.dp),
        contentDescription = null
    )
}
