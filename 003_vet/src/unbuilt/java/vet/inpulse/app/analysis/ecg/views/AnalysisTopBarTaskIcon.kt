/*
 * Supplies a composable lambda that draws the filled Material Task icon at 24dp, tinted with the
 * given color.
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

/**
 * Icons.Default is the filled set and is not auto-mirrored, so the icon keeps its direction in
 * right-to-left layouts; the null contentDescription hides it from screen readers.
 */
val AnalysisTopBarTaskIcon: @Composable (color: Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.Default.Task,
        tint = color,
        modifier = Modifier
            .size(24.dp),
        contentDescription = null
    )
}
