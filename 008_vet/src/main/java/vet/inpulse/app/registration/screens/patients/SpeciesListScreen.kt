/*
 * A Voyager screen that lets the user search a species list and pick one, then returns the choice
 * through the registration event bus to whoever opened it. SpeciesListViewModel holds the filter
 * text, the highlighted species id and the list status. The screen collects all three as Compose
 * state and redraws when any of them changes. Typing in ListTopBar updates the filter, and the
 * list status picks between an error message, an empty message, a spinner or the list, with a
 * cross-fade between them. Enter or a click picks a species: the filter is cleared, SpeciesPicked
 * goes out tagged with receiverId, and only then does the navigator pop.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import zalnenex.app.generated.resources.error_searching_species
import zalnenex.app.generated.resources.no_species_found
import vet.inpulse.app.registration.views.patient.SpeciesListView
import vet.inpulse.app.shared.views.SimpleMessageView
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.select_species_text
import zalnenex.app.generated.resources.search_species
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.patients.ChangeSpeciesRequest
import vet.inpulse.app.registration.viewModels.patients.species.SpeciesListViewModel
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import kotlin.uuid.Uuid

/**
 * selectedSpeciesId seeds the highlighted row, and null means none is highlighted; receiverId is
 * sent back unchanged inside the SpeciesPicked event so the listener can match the pick to its
 * request.
 */
class SpeciesListScreen(
    private val selectedSpeciesId: Int?,
    private val receiverId: Uuid
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for the life of this screen, so the filter and
        // highlight survive recomposition.
        val viewModel = rememberScreenModel { SpeciesListViewModel() }
        val appEventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val listStatus by viewModel.listStatus.collectAsState()
        val filter by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()

        // Clears the filter, hands the picked species to the receiver and leaves the screen
        fun pickAndCloseIfNecessary(picked: ChangeSpeciesRequest) {
            viewModel.changeFilter("")
            appEventBus.sendEvent(
                RegistrationAppEvent.SpeciesPicked(
                    receiverId,
                    picked
                )
            )
            navigator.pop()
        }

        // Keyed on selectedSpeciesId, so the initial highlight is written once and is not reset on
        // every recomposition, which would undo the user's own highlight changes.
        LaunchedEffect(selectedSpeciesId) {
            viewModel.selectedItemId.value = selectedSpeciesId
        }
        // Only a loaded list has species to pick from.
        val visibleSpecies = (listStatus as? FilteredListAdapter.ListStatus.Success)?.itemList.orEmpty()

        // Title plus a back button; the button pops without sending any species back.
        LocalTopBarState.currentOrThrow.properties(
            stringResource(Res.string.select_species_text),
            false
        ) {
            IconButton(
                onClick = { navigator.pop() }
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        }

        // Remembered so ListTopBar and the Success branch share one requester across
        // recompositions.
        val focusRequester = remember { FocusRequester() }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .onKeyEvent { keyEvent ->
                    if (keyEvent.key == Key.Escape) {
                        // Only KeyUp acts, but the whole Escape press (down and up) returns true
                        // so it never reaches outer handlers. The first two branches act alike:
                        // any non-empty filter, matched or not, is cleared with the highlight and
                        // the screen stays open, e.g. filter "ca" becomes "".
                        if (keyEvent.type == KeyEventType.KeyUp) when {
                            listStatus is FilteredListAdapter.ListStatus.Empty && filter.isNotEmpty() -> {
                                viewModel.changeFilter("")
                                viewModel.selectedItemId.value = null
                            }

                            filter.isNotEmpty() -> {
                                viewModel.changeFilter("")
                                viewModel.selectedItemId.value = null
                            }

                            else -> {
                                // With no filter, Escape closes the screen without sending back
                                // a species.
                                viewModel.selectedItemId.value = null
                                navigator.pop()
                            }
                        }
                        true
                    } else {
                        false
                    }
                }
                .testTag("speciesListScreenTestTag"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ListTopBar(
                text = filter,
                placeHolder = stringResource(Res.string.search_species),
                focusRequester = focusRequester,
                onTextChanged = viewModel::changeFilter,
                onKeyEvent = { keyEvent ->
                    // Enter picks the highlighted species, or the first one shown when none is
                    // highlighted.
                    if (keyEvent.type == KeyEventType.KeyUp && keyEvent.key == Key.Enter) {
                        // Falls back to the first shown row when the highlight is filtered out.
                        // For example, if selectedItemId is 7 and the filter leaves ids [3, 5],
                        // the lookup misses and 3 is picked. With no rows nothing is picked, yet
                        // Enter is still consumed.
                        val selected = visibleSpecies.firstOrNull { it.id == selectedItemId }
                            ?: visibleSpecies.firstOrNull()
                        if (selected != null) {
                            pickAndCloseIfNecessary(ChangeSpeciesRequest.FromDb(selected.id))
                        }
                        true
                    } else {
                        false
                    }
                }
            )
            // Keyed on listStatus; each change of status cross-fades the old view out and the new
            // one in.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
                contentAlignment = Alignment.Center
            ) {
                // Loading and UnInitialized share the centred spinner.
                when (it) {
                    is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
                        modifier = Modifier.fillMaxSize(),
                        message = stringResource(Res.string.error_searching_species)
                    )

                    is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
                        modifier = Modifier.fillMaxSize(),
                        message = stringResource(Res.string.no_species_found)
                    )

                    is FilteredListAdapter.ListStatus.Loading,
                    FilteredListAdapter.ListStatus.UnInitialized -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                    }

                    is FilteredListAdapter.ListStatus.Success -> {
                        // Runs when the loaded list first appears and again on each filter change
                        // while it stays loaded, putting keyboard focus back on the search field
                        // so typing and Enter keep working.
                        LaunchedEffect(filter) {
                            focusRequester.requestFocus()
                        }
                        // A click takes the same path as Enter, so both pick routes clear the
                        // filter, send the event and pop in the same order.
                        SpeciesListView(
                            modifier = Modifier.fillMaxSize(),
                            speciesList = it.itemList,
                            selectedSpeciesId = selectedItemId,
                            keyword = filter,
                            onClick = { species ->
                                pickAndCloseIfNecessary(ChangeSpeciesRequest.FromDb(species.id))
                            },
                        )
                    }
                }
            }
        }
    }

}
