/*
 * Lets the user pick a breed for a receiver identified by a UUID, either from the filtered list in
 * BreedsListViewModel or as free text typed into the search field. The view model's list status,
 * filter and selected id flows drive the UI, and on entry the filter is cleared and the given
 * breed id is applied as the selection. Every pick goes through pickAndClose, which posts a
 * BreedPicked event on the shared RegistrationAppEventBus and then pops the screen. The close
 * action only pops, so no event is posted for it.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_icon_description
import zalnenex.app.generated.resources.search_breeds
import zalnenex.app.generated.resources.select_breed_text

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.registration.viewModels.patients.breed.BreedsListViewModel
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState

/**
 * selectedSpeciesId is the only input to the view model, selectedBreedId is applied as the initial
 * selection, and receiverId is copied into each BreedPicked event this screen sends.
 */
class BreedsListScreen(
    private val selectedSpeciesId : Int?,
    val selectedBreedId : Int?,
    private val receiverId : Uuid,
) : Screen {
    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { BreedsListViewModel(selectedSpeciesId) }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val listStatus by viewModel.listStatus.collectAsState()
        val filter by viewModel.filter.collectAsState()
        val selected by viewModel.selectedItemId.collectAsState()

        // Keyed on selectedBreedId, so this runs on first composition and again only when that id
        // changes. Clearing the filter first means the selection is applied against an unfiltered
        // search, and a null id clears the selection.
        LaunchedEffect(selectedBreedId) {
            viewModel.clearFilter()
            if (selectedBreedId != null) {
                viewModel.selectById(selectedBreedId)
            } else {
                viewModel.selectById(null)
            }
        }
        // The close icon pops the navigator directly, so the receiver gets no BreedPicked event
        // when the user cancels.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_breed_text),
            shouldShowBackButton = false,
            actions = {
                IconButton(onClick = { navigator.pop() }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        )

        // The event is sent before the pop. Tapping a list item, the custom button, the Enter key
        // and the search confirm all call this.
        fun pickAndClose(picked: ChangeBreedRequest) {
            eventBus.sendEvent(RegistrationAppEvent.BreedPicked(
                receiverId = receiverId,
                breed = picked
            ))
            navigator.pop()
        }

        @Composable
        fun addCustomBreedButton(
            buttonIsEnabled: Boolean,
            buttonText: String
        ) {
            // The filter is read when the click happens, so typing "Mixed" and pressing the button
            // sends ChangeBreedRequest.Custom("Mixed").
            TextButton(
                onClick = {
                    pickAndClose(
                        picked = ChangeBreedRequest.Custom(filter)
                    )
                },
                enabled = buttonIsEnabled
            ) {
                Icon(Icons.Default.Add, contentDescription = stringResource(Res.string.add_icon_description))
                Text(buttonText)
            }
        }

        val filterFocusRequester = remember { FocusRequester() }

        // The key handler sits on the whole column, so Enter released anywhere inside it is seen
        // here unless a child consumes the event first.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .onKeyEvent { event ->
                    // Enter with no matching breed adds the typed text as a custom breed
                    if (event.type == KeyEventType.KeyUp && event.key == Key.Enter
                        && listStatus !is FilteredListAdapter.ListStatus.Loaded && filter.isNotBlank()
                    ) {
                        // Returning true consumes the key event. For example, with the list not
                        // Loaded and filter "Mixed", Enter picks Custom("Mixed"). With a blank
                        // filter such as "  ", the handler returns false and the event passes on
                        // unhandled.
                        pickAndClose(ChangeBreedRequest.Custom(filter))
                        true
                    } else {
                        false
                    }
                }
                .testTag("breedsListScreenTestTag"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // audit runs when the search is confirmed from the top bar. The filter text is read
            // from the flow's current value rather than the collected state.
            ListTopBar(
                filter = viewModel.filter.value,
                placeholder = stringResource(Res.string.search_breeds),
                focusRequester = filterFocusRequester,
                onFilterUpdate = viewModel::updateFilter,
                audit = {
                    // Confirming the search picks the highlighted breed
                    val status = listStatus
                    if (status is FilteredListAdapter.ListStatus.Loaded) {
                        // Only a Loaded list whose items contain the selected id leads to a pick.
                        // If no item matches, or the list is not Loaded, confirming does nothing.
                        status.items.firstOrNull { it.id == selected }?.let { breed ->
                            viewModel.selectById(breed.id)
                            pickAndClose(ChangeBreedRequest.Existing(breed))
                        }
                    }
                }
            )
            // The list and the custom button swap with a cross-fade whenever listStatus changes.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                contentAlignment = Alignment.Center
            ) { status ->
                when (status) {
                    is FilteredListAdapter.ListStatus.Loaded -> LazyColumn(modifier = Modifier.weight(1f)) {
                        // Each row picks its own breed directly, whatever the current selected id
                        // is.
                        items(status.items) { breed ->
                            TextButton(onClick = { pickAndClose(ChangeBreedRequest.Existing(breed)) }) {
                                Text(breed.name)
                            }
                        }
                    }
                    else -> addCustomBreedButton(filter.isNotBlank(), filter)
                }
            }
        }
    }
}
