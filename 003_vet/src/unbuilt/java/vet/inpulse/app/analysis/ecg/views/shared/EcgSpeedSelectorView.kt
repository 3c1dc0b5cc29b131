/*
 * Shows an ECG speed dropdown through GenericListDropdownMenu, labels each speed by its
 * fullDisplayText and passes each choice to onSpeedSelected. It keeps no state, so the shown value
 * changes only when the caller passes a new selectedSpeed.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.shared.models.EcgSpeed

/**
 * speedItems defaults to every EcgSpeed entry; color sets both the border and the content colour.
 */
@Composable
fun EcgSpeedSelectorView(
    selectedSpeed: EcgSpeed,
    speedItems: List<EcgSpeed> = EcgSpeed.entries,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    backgroundColor: Color = Color.Transparent,
    onSpeedSelected: (EcgSpeed) -> Unit
) {
    // Clipping first keeps the border and background inside the medium shape.
    GenericListDropdownMenu(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .border(1.dp, color, MaterialTheme.shapes.medium)
            .background(backgroundColor),
        value = selectedSpeed,
        items = speedItems,
        contentColor = color,
        onItemSelected = onSpeedSelected,
        getItemText = { it.fullDisplayText }
    )
}
