/*
 * Renders a dropdown of every ECG data type stacked above a selector of visible leads, as a
 * composable lambda object that callers invoke. Dropdown choices are written to the ecgDataType
 * flow, while both children read the current type from the selectedEcgDataType state. The leads
 * flow is both read and written here, so the selector always shows the latest set. Each placement
 * of the dropdown rewrites popupOffset from its measured size.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType

// Preview content: an ECG data type dropdown above the visible leads selector.
internal class VisibleLeadsSelectorViewPreviewContent(
    private val ecgDataType: MutableStateFlow<EcgDataType>,
    private val visibleLeads: MutableStateFlow<Set<EcgLead>>,
    private val popupOffset: MutableState<IntOffset>,
    private val selectedEcgDataType: State<EcgDataType>,
) : @Composable () -> Unit {

    /**
     * Both state reads happen in composition, so a change to the selected type or the lead set
     * recomposes this content.
     */
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Selection replaces the flow's value outright; the shown choice comes from the
            // separate selectedEcgDataType state.
            GenericListDropdownMenu(
                selected = selectedEcgDataType.value,
                options = EcgDataType.entries,
                onSelection = { newEcgDataType -> ecgDataType.update { newEcgDataType } },
                // Popup is placed at the menu's width and twice its height
                modifier = Modifier.onPlaced { coordinates ->
                    popupOffset.value = IntOffset(
                        x = coordinates.size.width,
                        y = coordinates.size.height * 2,
                    )
                },
                itemLabel = { it.humanReadable!! },
            )
            // The callback's set replaces the whole flow value, which collectAsState feeds back on
            // the next recomposition.
            VisibleLeadsSelectorView(
                type = selectedEcgDataType.value,
                visibleLeads = visibleLeads.collectAsState().value,
                onVisibleLeadsChanged = { newVisibleLeads ->
                    visibleLeads.update { newVisibleLeads }
                }
            )
        }
    }
}
