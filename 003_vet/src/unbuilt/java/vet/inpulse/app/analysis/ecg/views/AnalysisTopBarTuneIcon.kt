/*
 * Supplies a composable lambda that draws the filled Material Tune icon at 24dp, tinted with the
 * given color.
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

/**
 * The icon comes from the non-mirrored Icons.Default set and keeps its direction in right-to-left
 * layouts; screen readers skip it because contentDescription is null.
 */
val AnalysisTopBarTuneIcon: @Composable (color: Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.Default.Tune,
        tint = color,
        modifier = Modifier
            .size(24.dp),
        contentDescription = null
    )
}
