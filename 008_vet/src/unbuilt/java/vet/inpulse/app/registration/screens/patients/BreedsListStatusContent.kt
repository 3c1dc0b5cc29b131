/*
 * Renders the body of a breed picker according to the current filtered-list status, drawn inside a
 * column scope supplied by the caller. A success status shows the breed list, and clicking an item
 * calls pickAndClose with a database breed request. An empty status offers a custom-breed entry
 * built from the search text, or a typing hint when that text is blank. Error, loading and
 * uninitialized states show a message or a loading view. Each status change also sends focus back
 * to the top-bar search field through the shared FocusRequester.
 */
package vet.inpulse.app.registration.screens.patients

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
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
import zalnenex.app.generated.resources.add_custom_breed
import zalnenex.app.generated.resources.error_searching_breeds
import zalnenex.app.generated.resources.no_breed_found
import zalnenex.app.generated.resources.type_the_breed_in_search_field

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.registration.viewModels.patients.breed.BreedsListViewModel
import vet.inpulse.app.registration.views.patient.BreedsListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.BaseSorter
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.model.Breed

/**
 * Holds the collaborators and state handles so an instance can be called like a composable.
 * selectedItemId and filter are passed as State, so reads inside invoke track their later changes.
 */
class BreedsListStatusContent(
    private val columnScope: ColumnScope,
    private val viewModel: BreedsListViewModel,
    private val eventBus: RegistrationAppEventBus,
    private val screen: BreedsListScreen,
    private val navigator: Navigator,
    private val selectedItemId: State<Int?>,
    private val filter: State<String>,
    private val topBarFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(animatedContent: AnimatedContentScope, status: FilteredListAdapter.ListStatus<Breed, String, BaseSorter.Name, Unit>) {
        // Entering the caller's ColumnScope makes weight available, so whichever view a branch
        // shows takes the column's remaining height.
        with(columnScope) {
            when(status) {
                is FilteredListAdapter.ListStatus.Success  -> {
                    // The highlight filter here is read from the view model rather than from the
                    // filter state passed in. The click lambda is remembered on eventBus, screen
                    // and navigator, so it is rebuilt only when one of those changes.
                    BreedsListView(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        breeds = status.itemList,
                        selectedItemId = selectedItemId.value,
                        filter = viewModel.filter.value,
                        onItemClick = remember(eventBus, screen, navigator) { { breed ->
                            pickAndClose(eventBus, screen, navigator, ChangeBreedRequest.FromDb(breed.id))
                        }},
                    )
                }
                is FilteredListAdapter.ListStatus.Empty  -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Non-blank search text that matched no breed is offered as a custom
                        // breed; for example, the filter "Mutt" yields the add_custom_breed string
                        // formatted with "Mutt".
                        if (filter.value.isNotBlank()) {
                            addCustomBreedButton(eventBus, screen, navigator, filter,
                                true,
                                stringResource(Res.string.add_custom_breed, filter.value)
                            )
                        } else {
                            // With blank search text there is nothing to add, so the tooltip asks
                            // the user to type and wraps the same entry the breed tooltip content
                            // provides.
                            InpTooltipView(
                                tooltipContent = stringResource(Res.string.type_the_breed_in_search_field),
                            ) {
                                BreedsListTooltipContent(eventBus, screen, navigator, filter)
                            }
                        }
                        // The no-breed message is shown below either option and takes the column's
                        // remaining height.
                        SimpleMessageView(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            title = stringResource(Res.string.no_breed_found),
                        )
                    }
                }
                is FilteredListAdapter.ListStatus.Error    -> {
                    SimpleMessageView(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        title = stringResource(Res.string.error_searching_breeds)
                    )
                }
                is FilteredListAdapter.ListStatus.Loading,
                FilteredListAdapter.ListStatus.UnInitialized-> {
                    // Loading and UnInitialized share one loading view; UnInitialized is matched
                    // by equality, not with is.
                    SimpleLoadingView(
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                }
            }
        }

        // Return focus to the top bar whenever the list status changes
        LaunchedEffect(status) {
            // Running the request inside a keyed LaunchedEffect makes it happen after this
            // composition is applied, once the branch shown above is in place.
            topBarFocusRequester.requestFocus()
        }
    }
}
