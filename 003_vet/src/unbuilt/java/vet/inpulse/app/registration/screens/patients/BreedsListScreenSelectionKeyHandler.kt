/*
 * Routes list navigation keys for the breed list through the shared handleListSelectionKeyEvent,
 * giving it the loaded breeds, the current selection id and a way to read each breed's id. Moving
 * the selection writes the chosen breed's id, or null, into the view model's selection flow.
 * Confirming sends a database breed through pickAndClose, which closes the screen. Both the list
 * and the selection are read from Compose State on each event, so the handler always acts on their
 * latest values.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.update

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.registration.viewModels.patients.breed.BreedsListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.views.handleListSelectionKeyEvent
import vet.inpulse.core.models.model.Breed

private class BreedsListScreenSelectionKeyHandler(
    private val listStatusDelegate: State<FilteredListAdapter.ListStatus<Breed, String, BaseSorter.Name, Unit>>,
    private val selectedItemIdDelegate: State<Int?>,
    private val viewModel: BreedsListViewModel,
    private val eventBus: RegistrationAppEventBus,
    private val screen: BreedsListScreen,
    private val navigator: Navigator,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Non-Success statuses give an empty list, so the keys act on no items.
        val items = listStatusDelegate.value
            .let { s -> if (s is FilteredListAdapter.ListStatus.Success) s.itemList else emptyList() }
        val selectedId = selectedItemIdDelegate.value
        return handleListSelectionKeyEvent(
            event = it,
            itemList = items,
            selectedItemId = selectedId,
            id = { b -> b.id },
            onSelect = { b -> viewModel.selectedItemId.update { b?.id } },
            onConfirm = { b ->
                // Falls back to the first listed breed when nothing is selected
                val id = b?.id ?: items.firstOrNull()?.id
                if (id != null) {
                    // For example, confirming with no selection over breeds with ids 4 and 9 picks
                    // breed 4.
                    BreedsListScreen.Content.pickAndClose(
                        eventBus, screen, navigator,
                        ChangeBreedRequest.FromDb(id),
                    )
                } else {
                    // This branch runs when neither the confirmed breed nor the list supplies an
                    // id, so it clears the selection to null.
                    viewModel.selectedItemId.update { id }
                }
            },
        )
    }
}
