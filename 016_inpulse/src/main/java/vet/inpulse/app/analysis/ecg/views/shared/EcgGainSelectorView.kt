/*
 * Renders a bordered dropdown for choosing an ECG gain, passing display and selection to
 * GenericListDropdownMenu and labelling each entry with its fullDisplayText.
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

/**
 * By default every EcgGain entry is offered. No selection state is kept here, so the menu shows
 * selectedGain until the caller updates it from onGainSelected.
 */
@Composable
fun EcgGainSelectorView(
    selectedGain: EcgGain,
    gainItems: List<EcgGain> = EcgGain.entries,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    backgroundColor: Color = Color.Transparent,
    onGainSelected: (EcgGain) -> Unit,
) {
    // Clipping first keeps the background inside the same medium shape that the border is drawn
    // with.
    GenericListDropdownMenu(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .border(
                width = 1.dp,
                color = color,
                shape = MaterialTheme.shapes.medium
            )
            .background(
                color = backgroundColor
            ),
        contentColor = color,
        value = selectedGain,
        items = gainItems,
        getItemText = { it.fullDisplayText },
        onItemSelected = onGainSelected
    )
}
