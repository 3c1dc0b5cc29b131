/*
 * Shows finished remote telemedicine reports as a searchable, filterable and sortable list, with a
 * refresh button and the last refresh time, and opens a detail screen when a report is picked. The
 * screen reads all of its data from a view model obtained through Koin and turns each of its flows
 * into Compose state. User actions go back to that view model: filter changes, sorter and order
 * choices, refreshes and the selected report id. The selected id is kept in step with the
 * navigator. Picking a report replaces any detail screen already on top, and two effects clear the
 * selection when the detail screen leaves the stack or the report disappears from a freshly loaded
 * list.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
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
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorter
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel
import vet.inpulse.app.telemedicineCenter.views.finished_remote_reports.TelemedicineFinishedRemoteReportsListView
import vet.inpulse.app.telemedicineCenter.views.shared.LoadingButton
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Voyager screen with no constructor arguments, so all of its state lives in the injected view
 * model and its flows rather than in the screen object.
 */
class TelemedicineFinishedRemoteReportsListScreen : Screen {

    @Composable
    override fun Content() {
        // The view model and the strings repository both come from Koin, so their lifetime depends
        // on how they are registered there, not on this composable.
        val viewModel = koinInject<TelemedicineFinishedRemoteReportsListViewModel>()
        logger.d { "ViewModel = $viewModel" }
        val stringsRepository = koinInject<StringsRepository>()
        // Each collectAsState call turns a view model flow into Compose state, so any new value
        // from one of these flows recomposes the parts of the screen that read it.
        val showFilterState = viewModel.showFilterAndOrder.collectAsState()
        val filtersState = viewModel.filter.collectAsState()
        val listStatusState = viewModel.listStatus.collectAsState()
        val selectedItemIdState = viewModel.selectedItemId.collectAsState()
        val isRefreshingState = viewModel.isRefreshing.collectAsState()
        val lastRefreshDateState = viewModel.lastRefreshDate.collectAsState()
        val selectedSorterState = viewModel.selectedSorter.collectAsState()
        val selectedOrderState = viewModel.selectedOrder.collectAsState()
        val telemedicineCentersState = viewModel.telemedicineCenters.collectAsState()
        val availableSpeciesState = viewModel.availableSpecies.collectAsState()
        val availableBreedsState = viewModel.availableBreeds.collectAsState()
        val filterQueryStringResourceState = derivedStateOf {
            // Takes the text of the first Query filter in the current filter set and falls back to
            // an empty string when there is none, so the search field always has a non-null value.
            filtersState.value.find { it is TelemedicineFilter.Query }
                ?.let { (it as TelemedicineFilter.Query).query } ?: ""
        }
        val lastRefreshText = stringResource(Res.string.last_refresh)
        // Keyed on the date value, so the combined label is rebuilt only when a new refresh date
        // arrives. For example, it becomes the localized last refresh text, a space, and the
        // repository's date-at-time form of that date.
        val lastRefreshDateStringResourceState = remember(lastRefreshDateState.value) {
            derivedStateOf {
                lastRefreshText + " " + stringsRepository.getDateAtTime(
                    lastRefreshDateState.value
                )
            }
        }
        val currentScreenTopBarState = LocalTopBarState.currentOrThrow
        // Runs on every composition and passes an empty string and usesScrollingElements = true to
        // the shared top bar state that the enclosing navigator provides.
        currentScreenTopBarState.properties("", usesScrollingElements = true)
        val coroutineScope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow

        // Clears the selection once no detail screen is left on the stack
        LaunchedEffect(navigator.items) {
            // Keyed on navigator.items, so the check runs again whenever the stack changes,
            // including the pop and push done when a report is selected or a refresh happens.
            if (navigator.items.none { it is TelemedicineFinishedRemoteReportDetailScreen }) {
                viewModel.selectedItemId.value = null
            }
        }
        // Drops a selection that is no longer part of the loaded list
        LaunchedEffect(listStatusState.value) {
            val listStatus = listStatusState.value
            val selectedId = selectedItemIdState.value
            // Only a Success status can prove that the selection is stale. For example, if the
            // loaded list holds ids 1, 2 and 3 while id 5 is selected, the selection is cleared
            // and a detail screen on top is popped. The selected id is read here but is not a key,
            // so the check runs only when the list status changes.
            if (listStatus is FilteredListAdapter.ListStatus.Success && selectedId != null &&
                listStatus.itemList.none { it.id == selectedId }
            ) {
                viewModel.selectedItemId.value = null
                if (navigator.lastItemOrNull is TelemedicineFinishedRemoteReportDetailScreen) {
                    navigator.pop()
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val searchName = stringResource(Res.string.search)
            // The query change keeps every filter that is not a Query, appends a new Query with
            // the typed text, and turns the result back into a set, so at most one Query filter
            // exists. For example, {Query("rex"), X} becomes {X, Query("rexy")}. An emptied field
            // still adds Query("").
            ListTopBar(
                filterValue = filterQueryStringResourceState.value,
                filterName = searchName,
                onFilterChange = {
                    viewModel.changeFilter(filtersState.value.filter { it !is TelemedicineFilter.Query }
                        .toMutableList().apply { add(TelemedicineFilter.Query(it)) }.toSet()
                    )
                },
                filterButton = {
                    IconButton(onClick = { viewModel.showFilter(!showFilterState.value) }) {
                        Icon(Icons.Default.List, contentDescription = null)
                    }
                },
                additionalFiltersView = {
                    Column(horizontalAlignment = Alignment.Start) {
                        TelemedicineFiltersView(
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            areDetailedFilters = true,
                            areVetSpIdFiltersIncluded = true,
                            filters = filtersState.value,
                            telemedicineCenterNames = telemedicineCentersState.value,
                            availableSpecies = availableSpeciesState.value,
                            availableBreeds = availableBreedsState.value,
                            onFiltersChange = { newFilters -> viewModel.changeFilter(newFilters) },
                        )
                        // Each callback updates its own selection first and then calls sortBy. The
                        // new value comes from the callback and is paired with the other current
                        // state value, rather than both being read back from state.
                        SorterAndOrderView(
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            orderedItems = FinishedReportsSorter.entries,
                            selectedOrderedItem = selectedSorterState.value,
                            selectedOrder = selectedOrderState.value,
                            getItemDescription = { stringResource(it.title) },
                            onNewItemSelected = { newSorter ->
                                viewModel.changeSelectedSorter(newSorter)
                                viewModel.sortBy(
                                    FinishedReportsSorterOrder(
                                        newSorter,
                                        selectedOrderState.value
                                    )
                                )
                            },
                            onNewOrderSelected = { newOrder ->
                                viewModel.changeSelectedOrder(newOrder)
                                viewModel.sortBy(
                                    FinishedReportsSorterOrder(
                                        selectedSorterState.value,
                                        newOrder
                                    )
                                )
                            }
                        )
                    }
                },
                showAdditionalFilter = showFilterState.value,
            )

            // A refresh first pops a detail screen if one is on top of the stack, so that no
            // detail screen stays open for an item the reloaded list may no longer hold, and then
            // asks the view model to reload.
            LoadingButton(
                isRefreshing = isRefreshingState.value,
                content = {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                },
                onRefresh = {
                    if (navigator.lastItem is TelemedicineFinishedRemoteReportDetailScreen) {
                        navigator.pop()
                    }
                    viewModel.refreshList()
                }
            )

            // The animation is keyed on the full label string, so it plays only when the formatted
            // refresh text actually changes.
            AnimatedContent(lastRefreshDateStringResourceState.value) { content -> Text(text = content) }

            // Cross-fades between the status views. Empty and Error show the same not-found
            // message. UnInitialized is matched by equality rather than by type, and it shares the
            // loading view with Loading.
            AnimatedContent(
                targetState = listStatusState.value,
                transitionSpec = { fadeIn() togetherWith fadeOut() }) { listStatus ->
                when (listStatus) {
                    is FilteredListAdapter.ListStatus.Empty -> {
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            message = stringResource(Res.string.no_exams_found),
                        )
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            message = stringResource(Res.string.no_exams_found),
                        )
                    }

                    is FilteredListAdapter.ListStatus.Loading, FilteredListAdapter.ListStatus.UnInitialized -> {
                        SimpleLoadingView(
                            modifier = Modifier.fillMaxSize(),
                        )
                    }

                    is FilteredListAdapter.ListStatus.Success -> {
                        TelemedicineFinishedRemoteReportsListView(
                            modifier = Modifier.fillMaxSize(),
                            reportList = listStatus.itemList,
                            selectedReportId = selectedItemIdState.value,
                            query = filterQueryStringResourceState.value,
                            onSelectReport = { id ->
                                if (selectedItemIdState.value != id) {
                                    viewModel.selectedItemId.update { id }
                                    if (navigator.lastItemOrNull is TelemedicineFinishedRemoteReportDetailScreen) {
                                        // Any detail screen on top is popped before the new one is
                                        // pushed, so at most one detail screen sits above the list
                                        // after a selection.
                                        navigator.pop()
                                    }
                                    // The push is handed to onNextFrame on the composition's
                                    // coroutine scope instead of being made right after the pop,
                                    // and it captures the id chosen in this call.
                                    coroutineScope.onNextFrame {
                                        navigator.push(
                                            TelemedicineFinishedRemoteReportDetailScreen(
                                                id
                                            )
                                        )
                                    }
                                }
                            })
                    }
                }
            }
        }
    }
}
