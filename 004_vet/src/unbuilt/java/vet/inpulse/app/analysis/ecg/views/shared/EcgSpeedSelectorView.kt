/*
 * Shows the chosen ECG speed in a rounded, bordered dropdown, labels each option by its
 * fullDisplayText and passes the user's pick to onSpeedSelected.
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
 * speedItems defaults to every EcgSpeed entry and is passed on unchanged, null included; color
 * tints both the border and the text.
 */
@Composable
fun EcgSpeedSelectorView(
    selectedSpeed: EcgSpeed,
    speedItems: List<EcgSpeed>? = EcgSpeed.entries,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    backgroundColor: Color = Color.Transparent,
    onSpeedSelected: (selected: EcgSpeed) -> Unit
) {
    // Clip comes first so the background fill stays inside the rounded medium shape that the
    // border also follows.
    GenericListDropdownMenu(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .border(1.dp, color, MaterialTheme.shapes.medium)
            .background(backgroundColor),
        selectedValue = selectedSpeed,
        items = speedItems,
        itemText = { it.fullDisplayText },
        onValueChanged = onSpeedSelected,
        textColor = color
    )
}
