/*
 * Renders a bordered dropdown for picking an ECG lead from the given set, with ordering and labels
 * that follow the Cabrera-system preference. The preference comes from an injected AppPreferences
 * and is collected as state, so changing it recomposes the selector. The chosen lead is only
 * reported through onLeadSelected and never stored here.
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

@Composable
fun EcgLeadSelectorView(
    selectedLead: EcgLead,
    leadItems: Set<EcgLead>,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    backgroundColor: Color = Color.Transparent,
    onLeadSelected: (EcgLead) -> Unit,
) {
    val appPreferences = koinInject<AppPreferences>()
    // This flag drives both the sort order of the items and each item's display name below.
    val useCabrera by appPreferences.useCabreraSystem.collectAsState()
    val shape = MaterialTheme.shapes.medium
    // A disabled selector gets a lighter border
    val borderColor = if (!enabled) {
        color.lighten(0.5f)
    } else {
        color
    }
    val modifier = Modifier
        .clip(shape)
        .border(width = 1.dp, color = borderColor, shape = shape)
        .background(backgroundColor)

    // Only the border modifier uses the lightened color. outlineColor still gets the original
    // color, and enabled is forwarded to the menu as well.
    GenericListDropdownMenu(
        modifier = modifier,
        items = leadItems.sortedBy(useCabrera),
        selected = selectedLead,
        onItemSelected = onLeadSelected,
        label = { it.displayName(useCabrera) },
        enabled = enabled,
        outlineColor = color
    )
}
