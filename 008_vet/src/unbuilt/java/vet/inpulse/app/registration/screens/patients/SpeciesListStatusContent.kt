/*
 * Renders the species search area by switching on a FilteredListAdapter list status. A successful
 * result shows the species list, loading or uninitialized states show a loading view, an empty
 * result offers the typed filter text as a custom species, and an error shows a fixed message.
 * Both ways of choosing a species go through pickAndCloseIfNecessary, either with a database id or
 * with the raw filter text. After the content is drawn, a focus effect built from the top bar's
 * focus requester is launched again whenever the status changes.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_searching_species
import zalnenex.app.generated.resources.no_species_found

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.patients.ChangeSpeciesRequest
import vet.inpulse.app.registration.viewModels.patients.species.SpeciesListViewModel
import vet.inpulse.app.registration.views.patient.SpeciesListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.model.Species

/**
 * Holds the parent ColumnScope and State handles so that it can be passed where a composable
 * AnimatedContentScope lambda over a list status is expected. Because selectedItemId and filter
 * are read through State, each recomposition sees their latest values.
 */
private class SpeciesListStatusContent(
    private val columnScope: ColumnScope,
    private val viewModel: SpeciesListViewModel,
    private val eventBus: RegistrationAppEventBus,
    private val screen: SpeciesListScreen,
    private val navigator: Navigator,
    private val selectedItemId: State<Int?>,
    private val filter: State<String>,
    private val topBarFocusRequester: FocusRequester,
) : @Composable AnimatedContentScope.(FilteredListAdapter.ListStatus<Species, String, BaseSorter.Name, Unit>) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        status: FilteredListAdapter.ListStatus<Species, String, BaseSorter.Name, Unit>,
    ) {
        when (status) {
            is FilteredListAdapter.ListStatus.Success -> {
                // Each branch sets weight(1f) through the stored columnScope, because weight is
                // only available inside a ColumnScope. This lets every state fill the space that
                // the parent column leaves free.
                SpeciesListView(
                    modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) },
                    items = status.itemList,
                    selectedItemId = selectedItemId.value,
                    filter = filter.value,
                    onItemClick = remember(viewModel, eventBus, screen, navigator) {
                        {
                            // The lambda is remembered against the objects it captures, so
                            // SpeciesListView gets the same instance across recompositions until
                            // one of them changes. Clicking a species with id 12 sends
                            // ChangeSpeciesRequest.FromDb(12).
                            pickAndCloseIfNecessary(
                                viewModel,
                                eventBus,
                                screen,
                                navigator,
                                ChangeSpeciesRequest.FromDb(it.id)
                            )
                        }
                    },
                )
            }
            is FilteredListAdapter.ListStatus.Loading,
            FilteredListAdapter.ListStatus.UnInitialized,
            -> {
                SimpleLoadingView(with(columnScope) { Modifier.fillMaxWidth().weight(1f) })
            }
            is FilteredListAdapter.ListStatus.Empty -> {
                Column(
                    modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) },
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The key is the filter State object, not its value, so the lambda reads
                    // filter.value when it is clicked and sends the current text. With filter
                    // "Ferret" it sends ChangeSpeciesRequest.Custom("Ferret"). A blank or
                    // whitespace-only filter disables the button.
                    TextButton(
                        onClick = remember(viewModel, eventBus, screen, navigator, filter) {
                            {
                                pickAndCloseIfNecessary(
                                    viewModel,
                                    eventBus,
                                    screen,
                                    navigator,
                                    ChangeSpeciesRequest.Custom(filter.value)
                                )
                            }
                        },
                        enabled = !filter.value.isBlank(),
                    ) { CustomSpeciesButtonLabel(filter = filter) }
                    // Here weight resolves against the inner Column, so the message takes the
                    // space left below the button.
                    SimpleMessageView(Modifier.fillMaxWidth().weight(1f), stringResource(Res.string.no_species_found))
                }
            }
            is FilteredListAdapter.ListStatus.Error -> {
                SimpleMessageView(
                    with(columnScope) { Modifier.fillMaxWidth().weight(1f) },
                    stringResource(Res.string.error_searching_species)
                )
            }
        }

        // Remembered without keys, so the same effect instance is reused for as long as this call
        // stays in the composition.
        val focusEffect = remember { TopBarFocusEffect(topBarFocusRequester) }
        // Keyed on status, so the effect is cancelled and relaunched whenever the new status is
        // not equal to the previous one.
        LaunchedEffect(status, focusEffect)
    }
}
