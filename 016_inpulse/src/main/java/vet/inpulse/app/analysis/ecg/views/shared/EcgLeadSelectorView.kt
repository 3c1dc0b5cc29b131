/*
 * Renders a bordered dropdown for choosing an ECG lead from a given set, with the order and names
 * of the leads set by the useCabreraSystem preference. The preference comes through Koin and is
 * collected as state, so a change recomposes the menu with the new order and labels. The caller
 * holds the chosen lead and receives changes through onLeadSelected.
 */
package vet.inpulse.app.analysis.ecg.views.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.shared.utils.lighten
import vet.inpulse.app.shared.utils.sortedBy
import vet.inpulse.core.models.model.EcgLead

/**
 * When enabled is false, the border uses color lightened by 0.5f and the flag is passed on to the
 * menu, while the content colour stays unchanged.
 */
@Composable
fun EcgLeadSelectorView(
    selectedLead: EcgLead,
    leadItems: Set<EcgLead>,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    backgroundColor: Color = Color.Transparent,
    onLeadSelected: (EcgLead) -> Unit,
) {
    val preferences = koinInject<AppPreferences>()
    // Both sortedBy and displayName below read this one value, so the order and the labels always
    // follow the same setting.
    val useCabrera by preferences.useCabreraSystem.collectAsState()

    GenericListDropdownMenu(
        modifier = Modifier
            .clip(MaterialTheme.shapes.medium)
            .border(
                width = 1.dp,
                color = if (enabled) color else color.lighten(0.5f),
                shape = MaterialTheme.shapes.medium
            )
            .background(
                color = backgroundColor
            ),
        contentColor = color,
        value = selectedLead,
        items = leadItems.sortedBy(useCabrera),
        enabled = enabled,
        getItemText = { it.displayName(useCabrera) },
        onItemSelected = onLeadSelected
    )
}
