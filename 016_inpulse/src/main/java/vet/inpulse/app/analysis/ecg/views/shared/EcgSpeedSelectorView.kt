/*
 * Shows a dropdown for picking an ECG speed by wrapping GenericListDropdownMenu in a rounded,
 * bordered frame whose border and text share one color.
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

@Composable
fun EcgSpeedSelectorView(
    selectedSpeed: EcgSpeed,
    speedItems: List<EcgSpeed> = EcgSpeed.entries,
    color: Color =  MaterialTheme.colorScheme.onSurfaceVariant,
    backgroundColor: Color = Color.Transparent,
    onSpeedSelected: (EcgSpeed) -> Unit
) {
    // Clip runs before background so the fill is cut to the same medium shape the border draws; no
    // selection state is kept here, selectedSpeed is forwarded and picks go straight to
    // onSpeedSelected.
    GenericListDropdownMenu(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .border(1.dp, color, MaterialTheme.shapes.medium)
            .background(backgroundColor),
        contentColor = color,
        value = selectedSpeed,
        items = speedItems,
        getItemText = { it.fullDisplayText },
        onItemSelected = onSpeedSelected
    )
}
