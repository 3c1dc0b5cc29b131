/*
 * Turns key events on the drug list into selection and pick actions. Each call reads the current
 * list status and selected id from Compose State and passes them to handleListSelectionKeyEvent.
 * Selecting writes the item's id into the view model's selectedItemId flow. Picking forwards the
 * drug, the event bus and the navigator to the screen's pickAndClose. The Boolean result is
 * whatever the shared handler returns.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.update

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.DrugListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.views.handleListSelectionKeyEvent
import vet.inpulse.core.models.model.DrugItem

internal class DrugsListScreenKeyEventHandler(
    private val listStatus: State<FilteredListAdapter.ListStatus<DrugItem, String, BaseSorter.Name, Unit>>,
    private val selectedItemId: State<Int?>,
    private val viewModel: DrugListViewModel,
    private val screen: DrugsListScreen,
    private val eventBus: RegistrationAppEventBus,
    private val navigator: Navigator,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val status = listStatus.value
        // Any status other than Success gives an empty list, so keys find no items and no fallback
        // pick exists.
        val items = if (status is FilteredListAdapter.ListStatus.Success) status.itemList else emptyList()
        return handleListSelectionKeyEvent(
            event = event,
            itemList = items,
            selectedItemId = selectedItemId.value,
            itemIdOf = { getItemId() },
            onSelectItem = { item ->
                if (item != null) {
                    // A null item leaves the current selection unchanged.
                    viewModel.selectedItemId.update { item.getItemId() }
                }
            },
            onPickItem = { item ->
                // Without a selection, the first listed drug is picked
                val picked = item ?: items.firstOrNull()
                if (screen.isUsedToSelection && picked != null) {
                    // Picking closes the screen only when it was opened for selection; otherwise
                    // the pick does nothing.
                    screen.pickAndClose(eventBus, navigator, picked)
                }
            }
        )
    }
}
