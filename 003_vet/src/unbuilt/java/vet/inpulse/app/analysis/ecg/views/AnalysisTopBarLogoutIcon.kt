/*
 * Supplies a composable lambda that draws the Material Logout icon at a fixed 24dp size, tinted
 * with the color the caller passes in.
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

/**
 * Logout comes from the auto-mirrored set, so it flips in right-to-left layouts; the null
 * contentDescription makes accessibility services treat it as decorative and announce nothing.
 */
val AnalysisTopBarLogoutIcon: @Composable (color: Color) -> Unit = { color ->
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Logout,
        tint = color,
        modifier = Modifier
            .size(24.dp),
        contentDescription = null
    )
}
