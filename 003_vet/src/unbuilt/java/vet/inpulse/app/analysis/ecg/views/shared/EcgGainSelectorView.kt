/*
 * Renders a bordered dropdown for picking an ECG gain. It wraps the shared list dropdown and
 * reports the chosen entry through onGainSelected, holding no selection state of its own.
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
import vet.inpulse.shared.models.EcgGain

@Composable
fun EcgGainSelectorView(
    selectedGain: EcgGain,
    gainItems: List<EcgGain>? = EcgGain.entries,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    backgroundColor: Color = Color.Transparent,
    onGainSelected: (EcgGain) -> Unit,
) {
    // One shape value feeds both clip and border, so the outline and the clipped background share
    // the same corners.
    val shape = MaterialTheme.shapes.medium
    val modifier = Modifier
        .clip(shape)
        .border(width = 1.dp, color = color, shape = shape)
        .background(backgroundColor)

    // Each entry is labelled with its fullDisplayText, and the same color tints both the border
    // and the dropdown outline.
    GenericListDropdownMenu(
        modifier = modifier,
        items = gainItems,
        selected = selectedGain,
        onItemSelected = onGainSelected,
        label = { it.fullDisplayText },
        outlineColor = color
    )
}
