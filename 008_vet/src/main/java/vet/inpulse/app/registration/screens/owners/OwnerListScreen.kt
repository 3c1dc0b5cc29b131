/*
 * Shows a searchable, sortable list of owners and, depending on whether a receiverId was given,
 * either picks an owner for another screen or opens an owner's profile. Content gets the view
 * model and the event bus from Koin and collects the view model's flows into State objects. Those
 * State objects are passed down to the private composables that draw the sort toggle, the sorting
 * panel, the new-owner button and the current list state. A LaunchedEffect keyed on the navigator
 * stack keeps the highlighted owner in step with whichever screen is on top. Picking sends
 * OwnerPicked on the bus and pops this screen, while opening a profile pushes OwnerProfileScreen,
 * after clearing the stack when browsing.
 */
package vet.inpulse.app.registration.screens.owners

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.search_owners
import zalnenex.app.generated.resources.select_owner_text

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.viewModels.owners.OwnerListViewModel
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.TopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.State
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.new_owner
import zalnenex.app.generated.resources.no_owners_found
import zalnenex.app.generated.resources.sort_by
import zalnenex.app.generated.resources.try_again
import vet.inpulse.app.registration.viewModels.owners.OwnerSorter
import vet.inpulse.app.registration.viewModels.owners.OwnerSorterOrder
import vet.inpulse.app.registration.views.owner.OwnerListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.model.Owner

/**
 * selectedOwnerId is the owner to highlight while this screen or a profile is on top; a non-null
 * receiverId switches the screen into picking mode.
 */
class OwnerListScreen(
    private val selectedOwnerId: Uuid?,
    private val receiverId: Uuid?
) : Screen, KoinComponent {
    // The list is opened to pick an owner for receiverId.
    private val isUsedToSelection = receiverId != null

    @Composable
    override fun Content() {
        val viewModel = koinInject<OwnerListViewModel> {
            // Koin receives null as the single parameter in picking mode and Unit when browsing,
            // so the view model is built with a different argument in each mode.
            parametersOf(if (receiverId != null) null else Unit)
        }
        val appEvents = koinInject<RegistrationAppEventBus>()

        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // The State holders themselves, not their values, are passed to the helpers, so each
        // helper reads the latest value when it composes or when a click runs.
        val listStatus = viewModel.listStatus.collectAsState()
        val filterQuery = viewModel.filter.collectAsState()
        val internalSelectedOwnerId = viewModel.selectedItemId.collectAsState()
        val showFilterAndOrder = viewModel.showFilterAndOrder.collectAsState()
        val selectedSorter = viewModel.selectedSorter.collectAsState()
        val selectedOrder = viewModel.selectedOrder.collectAsState()

        // Keyed on the stack, so this reruns after every push or pop. With this screen or an
        // OwnerProfileScreen on top, the given id is highlighted; any other top screen clears the
        // highlight to null.
        LaunchedEffect(selectedOwnerId, navigator.items) {
            when (navigator.lastItem) {
                this@OwnerListScreen -> {
                    viewModel.selectedItemId.value = selectedOwnerId
                }

                is OwnerProfileScreen -> {
                    viewModel.selectedItemId.value = selectedOwnerId
                }

                else -> {
                    viewModel.selectedItemId.value = null
                }
            }
        }

        // Voyager's currentOrThrow throws when the composition local holds no value, so this
        // screen must be shown inside a provider of the top bar state.
        val topBarState = LocalTopBarState.currentOrThrow
        topBarState.properties(
            title = stringResource(Res.string.select_owner_text),
            navigationIcon = {
                if (!isUsedToSelection) {
                    // When browsing, the navigation icon slot is left empty, so the back button
                    // exists only in picking mode.
                    return@properties
                }

                IconButton(
                    onClick = {
                        navigator.pop()
                    },
                    modifier = Modifier.testTag("ownerListScreenBackButtonTestTag")
                ) {
                    Icon(imageVector = Icons.Filled.ArrowBackIosNew, contentDescription = null)
                }
            }
        )

        // remember keeps one requester across recompositions, so the search field and the Success
        // branch's focus request refer to the same field.
        val searchFocusRequester = remember { FocusRequester() }

        fun pickAndCloseIfNecessary(picked: Uuid) {
            // The search text is cleared on every pick; when browsing, that is all this does.
            viewModel.changeFilter("")
            if (receiverId != null) {
                appEvents.sendEvent(
                    RegistrationAppEvent.OwnerPicked(
                        receiverId = receiverId,
                        id = picked
                    )
                )
                // The event is sent before the pop, and the pop then uncovers the screen that
                // asked for an owner.
                navigator.pop()
            }
        }

        fun openOwnerProfile(
            id: Uuid,
            name: String? = null
        ) {
            // Clicking the owner that is already highlighted does nothing, so its profile is not
            // pushed a second time.
            if (internalSelectedOwnerId.value == id) return

            if (!isUsedToSelection) {
                // When browsing, the whole stack is cleared so the profile replaces what was
                // shown; in picking mode the profile goes on top and back returns to this list.
                navigator.popAll()
            }

            // The push is handed to onNextFrame on the screen's coroutine scope instead of running
            // inline right after popAll.
            scope.onNextFrame {
                navigator.push(
                    item = OwnerProfileScreen(
                        ownerId = id,
                        ownerName = name,
                        receiverId = receiverId
                    )
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().testTag("ownerListScreenTestTag"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Every keystroke goes to changeFilter, and the text shown comes back from the
            // collected filter. The sorting panel opens while showFilterAndOrder is true.
            ListTopBar(
                text = filterQuery.value,
                placeHolder = stringResource(Res.string.search_owners),
                openSupportPanel = showFilterAndOrder.value,
                focusRequester = searchFocusRequester,
                onTextChanged = viewModel::changeFilter,
                trailingIcon = { ownerTopBarActions(viewModel, showFilterAndOrder) },
                supportPanel = {
                    ownerSorterSection(viewModel, selectedOrder, selectedSorter)
                }
            )

            // In picking mode the new-owner button is always shown. When browsing it appears only
            // after typing: with "" it is hidden, and with "Ana" it appears and would create an
            // owner named Ana.
            AnimatedVisibility(
                visible = isUsedToSelection || filterQuery.value.isNotEmpty()
            ) {
                ownerFilterPanel(
                    selectedOwnerId = internalSelectedOwnerId,
                    filterQuery = filterQuery,
                    onOpenOwnerProfile = { id, name -> openOwnerProfile(id, name) }
                )
            }

            // The content lambda's own status (it) is passed on instead of listStatus.value, so
            // during the cross-fade the outgoing content keeps drawing the state it was created
            // for.
            AnimatedContent(
                targetState = listStatus.value,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) {
                ownerListContent(
                    listStatus = it,
                    columnScope = this@Column,
                    isUsedToSelection = isUsedToSelection,
                    viewModel = viewModel,
                    selectedOwnerId = internalSelectedOwnerId,
                    filterQuery = filterQuery,
                    searchFocusRequester = searchFocusRequester,
                    onPick = { picked -> pickAndCloseIfNecessary(picked) },
                    onOpenOwnerProfile = { id -> openOwnerProfile(id) }
                )
            }
        }
    }

    /**
     * Opens or closes the sorting panel under the search bar.
     */
    @Composable
    private fun ownerTopBarActions(viewModel: OwnerListViewModel, showFilterAndOrder: State<Boolean>) {
        // The flag is flipped from its current collected value; the icon only asks the view model
        // to change it.
        IconButton(onClick = { viewModel.changeShowFilterAndOrder(!showFilterAndOrder.value) }) {
            Icon(imageVector = Icons.Default.FilterList, contentDescription = stringResource(Res.string.sort_by))
        }
    }

    /**
     * Chooses the field the owners are sorted by and the direction of the sort.
     */
    @Composable
    private fun ownerSorterSection(
        viewModel: OwnerListViewModel,
        selectedOrder: State<SorterOrder>,
        selectedSorter: State<OwnerSorter>,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = stringResource(Res.string.sort_by), style = MaterialTheme.typography.bodyMedium)
            // Both dropdowns take weight 1f and split the row's width left after the label
            // equally. Choices go to the view model, and the value shown comes back through the
            // collected State.
            GenericListDropdownMenu(
                modifier = Modifier.weight(1f),
                value = selectedSorter.value,
                items = OwnerSorter.entries,
                getItemText = { stringResource(it.title) },
                onItemSelected = viewModel::changeSelectedSorter
            )
            GenericListDropdownMenu(
                modifier = Modifier.weight(1f),
                value = selectedOrder.value,
                items = SorterOrder.entries,
                getItemText = { stringResource(it.title) },
                onItemSelected = viewModel::changeSelectedOrder
            )
        }
    }

    /**
     * Offers to register a new owner, named after the search text when there is one.
     */
    @Composable
    private fun ownerFilterPanel(
        selectedOwnerId: State<Uuid?>,
        filterQuery: State<String>,
        onOpenOwnerProfile: (Uuid, String?) -> Unit,
    ) {
        TextButton(
            modifier = Modifier.testTag("ownerListScreenNewOwnerTestTag"),
            onClick = { onOpenOwnerProfile(Uuid.random(), filterQuery.value.ifBlank { null }) }
        ) {
            Icon(imageVector = Icons.Default.Add, contentDescription = null)
            Text(text = stringResource(Res.string.new_owner))
        }
    }

    /**
     * One state of the owners list; a click picks the owner when choosing for another screen and
     * opens its profile otherwise.
     */
    @Composable
    private fun ownerListContent(
        listStatus: FilteredListAdapter.ListStatus<Owner, String, OwnerSorterOrder, Unit>,
        columnScope: ColumnScope,
        isUsedToSelection: Boolean,
        viewModel: OwnerListViewModel,
        selectedOwnerId: State<Uuid?>,
        filterQuery: State<String>,
        searchFocusRequester: FocusRequester,
        onPick: (Uuid) -> Unit,
        onOpenOwnerProfile: (Uuid) -> Unit,
    ) {
        // The weight fills the Column's height left below the top bar and the button, whichever of
        // the four states is drawn.
        val modifier = with(columnScope) { Modifier.fillMaxWidth().weight(1f) }
        when (listStatus) {
            is FilteredListAdapter.ListStatus.Success -> {
                // Focus goes back to the search field once the list is shown.
                LaunchedEffect(Unit) { searchFocusRequester.requestFocus() }
                OwnerListView(
                    modifier = modifier.padding(horizontal = 16.dp),
                    owners = listStatus.itemList,
                    selectedOwnerId = selectedOwnerId.value,
                    keyword = filterQuery.value,
                    onClick = { owner ->
                        if (isUsedToSelection) onPick(owner.id) else onOpenOwnerProfile(owner.id)
                    }
                )
            }

            is FilteredListAdapter.ListStatus.Empty -> SimpleMessageView(
                modifier = modifier,
                message = stringResource(Res.string.no_owners_found)
            )

            is FilteredListAdapter.ListStatus.Error -> SimpleMessageView(
                modifier = modifier,
                message = stringResource(Res.string.error) + ": ${listStatus.e.message}",
                confirmButtonMessage = stringResource(Res.string.try_again),
                confirmButtonAction = { viewModel.adapter.loadData() }
            )

            is FilteredListAdapter.ListStatus.Loading,
            FilteredListAdapter.ListStatus.UnInitialized -> SimpleLoadingView(modifier)
        }
    }
}
