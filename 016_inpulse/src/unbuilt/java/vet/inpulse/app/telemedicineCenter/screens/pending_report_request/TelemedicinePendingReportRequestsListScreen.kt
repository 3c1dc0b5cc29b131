/*
 * Shows the pending report request list as a Voyager screen whose state all comes from an injected
 * view model, read through StateFlows collected as Compose state. Search text, filter sets and
 * sort choices go back to the view model as whole new values, and it answers by emitting a new
 * list status. The body animates between that status's loading, message and grouped-list views.
 * Picking an item stores its id in the view model, pops any open detail screen and then pushes a
 * new detail screen for that id. A long press on the refresh button clears the detail screen and
 * selection before it reloads.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.last_refresh
import zalnenex.app.generated.resources.no_exams_found
import zalnenex.app.generated.resources.search
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.app.telemedicineCenter.data.TelemedicineCenterItem
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.TelemedicinePendingReportRequestsListView
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.app.telemedicineCenter.views.shared.LoadingButton
import vet.inpulse.core.models.repository.StringsRepository

/**
 * The screen has no fields of its own, so everything it draws is read from the injected view model
 * and the strings repository on each composition.
 */
@Suppress("NonJsonSerializableClass")
class TelemedicinePendingReportRequestsListScreen: Screen {
    @Composable
    override fun Content() {
        val viewModel = koinInject<TelemedicinePendingReportRequestsListViewModel>()
        val stringsRepository: StringsRepository = koinInject()
        // collectAsState without an initial value only compiles on StateFlow, so each of these
        // reads the flow's current value and recomposes Content when it changes.
        val listStatus by viewModel.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        val showFilter by viewModel.showFilterAndOrder.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        val lastRefreshDate by viewModel.lastRefreshDate.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()
        val availableSpecies by viewModel.availableSpecies.collectAsState()
        val availableBreeds by viewModel.availableBreeds.collectAsState()
        // No remember key is needed because derivedStateOf tracks the read of the filters state;
        // for filters {Query("cat"), other} this yields "cat", and with no Query filter it yields
        // an empty string.
        val filterQuery by remember {
            derivedStateOf {
                (filters.firstOrNull { it is TelemedicineFilter.Query } as? TelemedicineFilter.Query)?.query.orEmpty()
            }
        }
        // stringResource is composable and cannot run inside derivedStateOf, so the label is
        // resolved here and captured by the lambda below.
        val lastRefreshText = stringResource(Res.string.last_refresh)
        // Keyed on lastRefreshDate, so the combined "label date" string is rebuilt only when a new
        // refresh date arrives.
        val lastRefreshDateAndTime by remember(lastRefreshDate){
            derivedStateOf {
                "$lastRefreshText ${stringsRepository.getDateAtTime(lastRefreshDate)}"
            }
        }

        // This runs on every recomposition of Content and passes the same arguments to the shared
        // top bar state each time.
        LocalTopBarState.currentOrThrow.properties("", true)

        // The scope belongs to this composition, so work scheduled on it below is cancelled when
        // the screen leaves composition.
        val scope = rememberCoroutineScope()

        val navigator = LocalNavigator.currentOrThrow
        val items = navigator.items
        // Keyed on the navigator's item list, so the coroutine is cancelled and restarted each
        // time the back stack changes.
        LaunchedEffect(items) {
            observeItems(navigator, viewModel)
        }

        // Restarts on every list status change and receives the selectedItemId value captured in
        // the composition that launched it.
        LaunchedEffect(listStatus) {
            observeSelection(viewModel, navigator, listStatus, selectedItemId)
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // updateFilter drops any existing Query filter and appends the new text, keeping every
            // other filter. For example, {Query("a"), X} with "ab" becomes {X, Query("ab")}. It is
            // remembered on filters so the lambda never rebuilds from an old set.
            ListTopBar(
                filterText = filterQuery,
                searchText = stringResource(Res.string.search),
                openFilter = showFilter,
                updateFilter = remember(filters, viewModel) {
                    { newText ->
                        viewModel.changeFilter(
                            filters.filterNot { it is TelemedicineFilter.Query }.plus(
                                TelemedicineFilter.Query(newText)
                            ).toSet()
                        )
                    }
                },
                refreshAction = {
                    IconButton(
                        onClick = {
                            viewModel.showFilter(!showFilter)
                        }
                    ) {
                    }
                },
                filterOptions = {
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // The filter view receives the current set and returns a complete
                        // replacement set, which goes straight to changeFilter without being
                        // merged.
                        TelemedicineFiltersView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            readonly = false,
                            availableFilters  = filters,
                            availableTelemedicineCenters = telemedicineCenters,
                            availableSpecies = availableSpecies,
                            availableBreeds = availableBreeds,
                            onOptionsUpdate = remember(viewModel) {
                                { options: Set<TelemedicineFilter> ->
                                    viewModel.changeFilter(options)
                                }
                            }
                        )
                        // Every TelemedicineSorter entry is offered, and each one is labelled from
                        // its own title resource.
                        SorterAndOrderView<TelemedicineSorter>(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            availableOptions = TelemedicineSorter.entries,
                            selectedOption = selectedSorter,
                            selectedOrder = selectedOrder,
                            sorterTitle = { stringResource(it.title) },
                            onSortOptionSelected = remember(viewModel, selectedOrder) { 
                                { sorter: TelemedicineSorter ->
                                    viewModel.changeSelectedSorter(sorter)
                                    // The lambda is keyed on selectedOrder so that the captured
                                    // order is current. Without that key, picking a sorter would
                                    // re-sort with the order in force when the lambda was first
                                    // built.
                                    viewModel.sortBy(TelemedicineSorterOrder(sorter, selectedOrder))
                                }
                            },
                            onOrderChanged = remember(viewModel, selectedSorter) { 
                                { order: SorterOrder ->
                                    viewModel.changeSelectedOrder(order)
                                    // This mirrors onSortOptionSelected: it is keyed on
                                    // selectedSorter so a new order pairs with the sorter chosen
                                    // now.
                                    viewModel.sortBy(TelemedicineSorterOrder(selectedSorter, order))
                                }
                            },
                        )

                    }
                }
            )

            // The label is the bare formatted refresh date and the spinner follows isRefreshing. A
            // short click does nothing; only a long click acts.
            LoadingButton(
                text = stringsRepository.getDateAtTime(lastRefreshDate),
                isLoading = isRefreshing,
                onClick = {},
                onLongClick = remember(navigator, viewModel) {
                    {
                        // The detail screen is popped and the selection cleared together, so the
                        // list never shows a selected id without its detail screen after the
                        // reload.
                        if(navigator.lastItem is TelemedicinePendingReportRequestDetailScreen) {
                            navigator.pop()
                            viewModel.selectedItemId.update { null }
                        }
                        // The reload runs whether or not a detail screen was open.
                        viewModel.refreshList()
                    }
                }
            )

            AnimatedContent(
                targetState = lastRefreshDateAndTime,
                content = {
                }
            )

            // Each new listStatus value cross-fades in, and `it` is the target status being drawn,
            // not necessarily the value of listStatus at this moment.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
                content = {
                    when(it) {
                        is FilteredListAdapter.ListStatus.Success -> {
                            // Items group by a TelemedicineCenterItem built from three fields, so
                            // which items share a group depends on how that type defines equality.
                            // The grouping is recomputed only when the item list instance changes.
                            val grouped = remember(it.itemList) {
                                it.itemList.groupBy { i ->
                                    TelemedicineCenterItem(
                                        id = i.telemedicineCenterId,
                                        name = i.telemedicineCenterName,
                                        pictureUrl = i.telemedicineCenterPictureUrl
                                    )
                                }
                            }
                            // The remember keys keep selectedItemId current, so tapping the
                            // already selected item does nothing. A different id updates the
                            // selection, pops a detail screen if one is on top, then pushes the
                            // new one, so repeated taps replace the top detail screen rather than
                            // stacking more.
                            val onItemSelected = remember(selectedItemId, viewModel, navigator, scope) {
                                { id: Uuid ->
                                    if (selectedItemId != id) {
                                        // The selection is written before any navigation, so the
                                        // list highlights the new item even before the detail
                                        // screen appears.
                                        viewModel.selectedItemId.update {
                                            id
                                        }
                                        if(navigator.lastItemOrNull is TelemedicinePendingReportRequestDetailScreen) {
                                            navigator.pop()
                                        }
                                        // The push goes through scope.onNextFrame instead of
                                        // running inline after the pop, and it is dropped if this
                                        // scope has been cancelled first.
                                        scope.onNextFrame {
                                            navigator.push(
                                                TelemedicinePendingReportRequestDetailScreen(id)
                                            )
                                        }
                                    }
                                }
                            }
                            TelemedicinePendingReportRequestsListView(
                                modifier = Modifier.fillMaxSize(),
                                groupedItemList = grouped,
                                selectedItemId = selectedItemId,
                                onItemSelected = onItemSelected,
                                filterText = filterQuery
                            )
                        }

                        is FilteredListAdapter.ListStatus.Empty -> {
                            // An empty result shows the no-exams message in place of the list.
                            SimpleMessageView(
                                message = stringResource(Res.string.no_exams_found),
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        is FilteredListAdapter.ListStatus.Error -> {
                            // Error shows the same no-exams message as Empty, so the two statuses
                            // look identical to the user.
                            SimpleMessageView(
                                message = stringResource(Res.string.no_exams_found),
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        is FilteredListAdapter.ListStatus.Loading,
                        FilteredListAdapter.ListStatus.UnInitialized, -> {
                            // Loading and UnInitialized are matched together, so a spinner shows
                            // both before the first load and during later loads.
                            SimpleLoadingView(
                                modifier = Modifier
                                    .fillMaxSize()
                            )
                        }
                    }
                }
            )
        }
    }
}
