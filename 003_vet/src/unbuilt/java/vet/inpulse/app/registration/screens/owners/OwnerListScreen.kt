/*
 * Shows a searchable, sortable list of owners that either browses owner profiles or picks one
 * owner for a waiting receiver. Content injects the view model and event bus, collects the view
 * model's state flows and rebuilds the top bar, the "new owner" button and the list view whenever
 * any of them changes. A tap on an owner goes to openOwnerProfile in browse mode or to
 * pickAndCloseIfNecessary in selection mode. The mode depends only on whether receiverId is
 * non-null.
 */
package vet.inpulse.app.registration.screens.owners

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_icon_description
import zalnenex.app.generated.resources.error_searching_owners
import zalnenex.app.generated.resources.new_owner
import zalnenex.app.generated.resources.no_owners_found
import zalnenex.app.generated.resources.search_owners
import zalnenex.app.generated.resources.select_owner_text
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.owners.OwnerListViewModel
import vet.inpulse.app.registration.viewModels.owners.OwnerSorter
import vet.inpulse.app.registration.viewModels.owners.OwnerSorterOrder
import vet.inpulse.app.registration.views.owner.OwnerListView
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.DefaultAppEventBus
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.core.models.model.Owner

/**
 * Voyager screen resolved through Koin; selectedOwnerId only keys the launched effect, while
 * receiverId decides the mode and is passed on to OwnerProfileScreen.
 */
@OptIn(ExperimentalUuidApi::class, ExperimentalAnimationApi::class)
class OwnerListScreen(private val selectedOwnerId: Uuid?, private val receiverId: Uuid?) : Screen,
    KoinComponent {

    /**
     * True only when a receiverId was given; it sets the top bar's goBack flag and back button,
     * shows the new owner button, and decides what tapping an owner does.
     */
    private val isUsedToSelection
        get() = receiverId != null

    @Composable
    override fun Content() {
        // The injection parameter is null in selection mode and Unit otherwise, so the view model
        // receives a different parameter in each mode.
        val viewModel = koinInject<OwnerListViewModel> {
            parametersOf(if (receiverId != null) null else Unit)
        }
        val eventBus = koinInject<RegistrationAppEventBus>()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // Each collected value is Compose state, so a new emission from the view model recomposes
        // the parts of the screen that read it.
        val listStatus by viewModel.listStatus.collectAsState()
        val filterQuery by viewModel.filter.collectAsState()
        val internalSelectedOwnerId by viewModel.selectedItemId.collectAsState()
        val showFilterAndOrder by viewModel.showFilterAndOrder.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()

        // Runs again whenever selectedOwnerId or the navigator's stack changes, so ownerListEffect
        // sees every push and pop that happens while this screen is composed.
        LaunchedEffect(selectedOwnerId, navigator.items) {
            ownerListEffect(navigator, this@OwnerListScreen, viewModel)
        }

        // goBack is the opposite of selection mode; in selection mode the screen supplies its own
        // back button that simply pops this screen.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(Res.string.select_owner_text),
            goBack = !isUsedToSelection,
            {
                if (isUsedToSelection) {
                    IconButton(onClick = { navigator.pop() }, modifier = Modifier.testTag("ownerListScreenBackButtonTestTag")) {
                        BackIcon()
                    }
                }
            }
        )
        // Remembered so the same requester survives recomposition; it is shared by ListTopBar and
        // the focus effect that runs on each list status change.
        val topBarFocusRequester = remember { FocusRequester() }
        Column(modifier = Modifier.fillMaxSize().testTag("ownerListScreenTestTag"), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            ListTopBar(
                searchQuery = filterQuery,
                placeholder = stringResource(Res.string.search_owners),
                showFilterAndOrder = showFilterAndOrder,
                focusRequester = topBarFocusRequester,
                onSearchChange = viewModel::changeFilter,
                content = {
                    IconButton(onClick = { viewModel.changeShowFilterAndOrder(!showFilterAndOrder) }) {
                        ToggleFilterIcon()
                    }
                }
            ) {
                // Each callback pairs the newly chosen value with the other value as collected in
                // this composition; choosing a new sorter while the order is descending sorts by
                // the new sorter, descending.
                SorterAndOrderView(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    sorters = OwnerSorter.entries,
                    selectedSorter = selectedSorter,
                    selectedOrder = selectedOrder,
                    getName = { stringResource(it.title) },
                    onSorterSelected = { sorter ->
                        viewModel.changeSelectedSorter(sorter)
                        viewModel.sortBy(OwnerSorterOrder(sorter, selectedOrder))
                    },
                    onOrderSelected = { order ->
                        viewModel.changeSelectedOrder(order)
                        viewModel.sortBy(OwnerSorterOrder(selectedSorter, order))
                    }
                )
            }
            // The button shows in selection mode, or in browse mode only once a search query has
            // been typed.
            AnimatedVisibility(isUsedToSelection || filterQuery.isNotEmpty()) {
                // A whitespace-only query still appears in the label, but it is passed as a null
                // name. The fresh random id will not match internalSelectedOwnerId in practice, so
                // openOwnerProfile does not return early.
                TextButton(
                    onClick = {
                        val name = if (filterQuery.isBlank()) null else filterQuery
                        openOwnerProfile(
                            navigator, scope, internalSelectedOwnerId, Uuid.random(),
                            name
                        )
                    },
                    modifier = Modifier.testTag("newOwnerTextButtonTestTag")
                ) {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = stringResource(Res.string.add_icon_description),
                    )
                    // With the query "Ana" the label reads as the new_owner text followed by "
                    // (Ana)"; with an empty query only the resource text is shown.
                    Text(
                        stringResource(Res.string.new_owner)
                                + if (filterQuery.isNotEmpty()) " (${filterQuery})" else ""
                    )
                }
            }
            // Fades between list states. In Success, selection mode passes every tapped owner to
            // pickAndCloseIfNecessary, while browse mode ignores a tap on the owner already
            // selected.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
            ) { status ->
                when (status) {
                    // Both the uninitialized and the loading state show the same loading view, so
                    // nothing flashes before the first load.
                    FilteredListAdapter.ListStatus.UnInitialized,
                    is FilteredListAdapter.ListStatus.Loading -> SimpleLoadingView(Modifier.fillMaxWidth().weight(1f))
                    is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(Modifier.fillMaxWidth().weight(1f), text = stringResource(Res.string.no_owners_found))
                    is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(Modifier.fillMaxWidth().weight(1f), text = stringResource(Res.string.error_searching_owners))
                    is FilteredListAdapter.ListStatus.Success<Owner> -> OwnerListView(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        ownerList = status.itemList,
                        selectedOwnerId = internalSelectedOwnerId,
                        searchFilter = filterQuery,
                        onOwnerSelected = { owner ->
                            val id = owner.id
                            if (isUsedToSelection)
                                pickAndCloseIfNecessary(viewModel, eventBus, navigator, id)
                            else if (id != internalSelectedOwnerId)
                                openOwnerProfile(navigator, scope, internalSelectedOwnerId, id)
                        },
                    )
                }
                // Keyed on the displayed status, so focus returns to the search field each time
                // the list switches between loading, empty, error and success.
                LaunchedEffect(status) { focusTopBar(topBarFocusRequester) }
            }
        }
    }

    /**
     * Opens the profile for id unless it is already the selected one. In browse mode the back
     * stack is emptied first, and the push is deferred through onNextFrame on the composition
     * scope rather than issued in the same call as popAll.
     */
    private fun openOwnerProfile(
        navigator: Navigator,
        scope: CoroutineScope,
        selectedId: Uuid?,
        id: Uuid,
        name: String? = null,
    ) {
        // Comparison of nullable and non-null ids: a null selectedId never equals id, so with
        // nothing selected the profile always opens.
        if (selectedId == id) return
        // Outside of selection mode the back stack is cleared before opening the profile
        if (!isUsedToSelection) navigator.popAll()

        scope.onNextFrame { navigator.push(OwnerProfileScreen(id, name, receiverId)) }
    }

    /**
     * The filter is cleared first in every case. The event and the pop only happen when receiverId
     * is non-null, and the bus must actually be a DefaultAppEventBus, otherwise the cast throws
     * ClassCastException.
     */
    private fun pickAndCloseIfNecessary(
        viewModel: OwnerListViewModel,
        eventBus: RegistrationAppEventBus,
        navigator: Navigator,
        picked: Uuid,
    ) {
        // Before going back, clear the filter
        viewModel.changeFilter("")
        // Notify the receiver of the picked owner and go back
        if (receiverId != null) {
            (eventBus as DefaultAppEventBus)
                .sendEvent(RegistrationAppEvent.OwnerPicked(receiverId, picked))
            // The pop comes after the event is sent, so OwnerPicked is already on the bus when
            // this screen leaves the stack.
            navigator.pop()
        }
    }
}
