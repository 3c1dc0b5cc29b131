/*
 * Handles Enter and numpad Enter on the breed list by choosing a breed and closing the screen
 * through pickAndClose. The list status and filter text come from Compose State and are read on
 * each key press. A non-empty list always picks its first breed; otherwise non-blank filter text
 * becomes a custom breed. Every Enter is reported as handled, and other keys are not.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.core.models.model.Breed

private class BreedsListScreenEnterKeyHandler(
    private val listStatusDelegate: State<FilteredListAdapter.ListStatus<Breed, String, BaseSorter.Name, Unit>>,
    private val filterDelegate: State<String>,
    private val eventBus: RegistrationAppEventBus,
    private val screen: BreedsListScreen,
    private val navigator: Navigator,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        return if (it.key == Key.Enter || it.key == Key.NumPadEnter) {
            // Any status other than Success counts as empty, so a loading or failed list takes the
            // custom-text path.
            val items = listStatusDelegate.value
                .let { s -> (s as? FilteredListAdapter.ListStatus.Success)?.itemList ?: emptyList() }
            if (items.isEmpty()) {
                // No matching breed: use the typed filter text as a custom breed
                val f = filterDelegate.value
                // With blank text nothing is picked, yet the key is still consumed.
                if (f.isNotBlank()) {
                    BreedsListScreen.Content.pickAndClose(
                        eventBus, screen, navigator,
                        ChangeBreedRequest.Custom(f),
                    )
                }
            } else {
                BreedsListScreen.Content.pickAndClose(
                    eventBus, screen, navigator,
                    ChangeBreedRequest.FromDb(items.first().id),
                )
            }
            true
        } else false
    }
}
