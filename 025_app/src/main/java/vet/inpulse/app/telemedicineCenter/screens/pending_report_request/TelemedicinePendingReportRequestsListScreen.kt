/*
 * Shows the pending report requests as a Voyager screen, grouped by telemedicine center, with
 * search, filters, sorting, manual refresh and a retry countdown banner. Every view model flow is
 * collected into Compose state, and user actions call back into the view model, which publishes
 * new state that recomposes the screen. The selected item id drives navigation: choosing a row
 * pushes a detail screen, leaving that detail clears the selection, and a new list that still
 * holds the selected id reopens its detail. On first entry the screen clears the selection, closes
 * the filter panel and loads the list, in that order.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import zalnenex.app.generated.resources.failed_to_load_telemedicine_list
import zalnenex.app.generated.resources.try_again

import kotlinx.coroutines.flow.update

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.app.telemedicineCenter.data.RetryState
import vet.inpulse.app.telemedicineCenter.data.TelemedicineCenterItem
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.TelemedicinePendingReportRequestsListView
import vet.inpulse.app.telemedicineCenter.views.shared.RetryCountdownBanner
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.app.telemedicineCenter.views.shared.LoadingButton
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Holds no state of its own; all screen state lives in the injected view model, so it outlives
 * recompositions of this screen.
 */
class TelemedicinePendingReportRequestsListScreen : Screen {
    @Composable
    override fun Content() {
        val viewModel = koinInject<TelemedicinePendingReportRequestsListViewModel>()
        val stringsRepository = koinInject<StringsRepository>()

        val listStatus by viewModel.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        val showFilter by viewModel.showFilterAndOrder.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        val lastRefreshDate by viewModel.lastRefreshDate.collectAsState()
        val retryState by viewModel.retryState.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()
        val availableSpecies by viewModel.availableSpecies.collectAsState()
        val availableBreeds by viewModel.availableBreeds.collectAsState()

        // Takes the text of the first Query filter, or an empty string if there is none. For
        // example, filters {Query("rex"), other} give "rex". The derived state reads the delegated
        // filters state, so it updates when the filter set changes even though remember has no
        // key.
        val filterQuery by remember {
            derivedStateOf {
                filters
                    .firstOrNull { filter -> filter is TelemedicineFilter.Query }
                    ?.let { filter -> filter as TelemedicineFilter.Query }
                    ?.query ?: ""
            }
        }

        val lastRefreshText = stringResource(Res.string.last_refresh)
        // Keyed on lastRefreshDate, so the label, such as the last_refresh text followed by the
        // formatted date and time, is rebuilt only when the refresh date changes.
        val lastRefreshDateAndTime by remember(lastRefreshDate) {
            derivedStateOf {
                "$lastRefreshText ${stringsRepository.getDateAtTime(lastRefreshDate)}"
            }
        }

        // Sets the shared top bar through the composition local with an empty string and true on
        // every composition; currentOrThrow throws if no top bar state is provided.
        LocalTopBarState.currentOrThrow.properties("", true)

        val scope = rememberCoroutineScope()

        val navigator = LocalNavigator.currentOrThrow

        // Runs once when the screen enters composition. The selection is cleared before the
        // refresh, so the listStatus effect below cannot reopen a detail screen for a stale
        // selection when the new list arrives.
        LaunchedEffect(Unit) {
            viewModel.selectedItemId.value = null
            viewModel.showFilter(false)
            viewModel.refreshList()
        }

        // Re-runs whenever the back stack changes; once the detail screen is no longer on top, for
        // example after the user pops back, the list row stops showing as selected.
        LaunchedEffect(navigator.items) {
            if (navigator.lastItem !is TelemedicinePendingReportRequestDetailScreen) {
                viewModel.selectedItemId.update { null }
            }
        }

        // Keyed only on listStatus, so it fires when a new list status arrives. If the detail
        // screen is not showing but the selected id is in the loaded items, the detail is pushed
        // again for that id.
        LaunchedEffect(listStatus) {
            if (navigator.lastItem !is TelemedicinePendingReportRequestDetailScreen &&
                listStatus is FilteredListAdapter.ListStatus.Success &&
                (listStatus as FilteredListAdapter.ListStatus.Success)
                    .itemList
                    .any { it.id == selectedItemId }
            ) {
                navigator.push(
                    TelemedicinePendingReportRequestDetailScreen(
                        openReportRequestId = selectedItemId!!
                    )
                )
            }
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Typing replaces any existing Query filter and keeps the rest. For example,
            // {Query("a"), X} followed by typing "ab" becomes {X, Query("ab")}. The result is
            // passed as a set, and the trailing button toggles the support panel.
            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search),
                openSupportPanel = showFilter,
                onTextChanged = { newText ->
                    val otherFilters = filters.filter { filter ->
                        filter !is TelemedicineFilter.Query
                    }
                    viewModel.changeFilter(
                        (otherFilters + TelemedicineFilter.Query(newText)).toSet()
                    )
                },
                trailingIcon = {
                    IconButton(
                        onClick = { viewModel.showFilter(!showFilter) }
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = null
                        )
                    }
                },
                supportPanel = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Canceled requests cannot be pending here, so the canceled filter is
                        // hidden. Filter changes replace the whole set in the view model.
                        TelemedicineFiltersView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            showCanceledFilter = false,
                            filters = filters,
                            telemedicineCenters = telemedicineCenters,
                            availableSpecies = availableSpecies,
                            availableBreeds = availableBreeds,
                            onFiltersChanged = { newFilters -> viewModel.changeFilter(newFilters) }
                        )
                        // Each change first stores the new choice in the view model, then re-sorts
                        // with the full pair. A new sorter is paired with the current order, and a
                        // new order with the current sorter, both read from this composition's
                        // state.
                        SorterAndOrderView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            sorterList = TelemedicineSorter.entries,
                            selectedSorter = selectedSorter,
                            selectedOrder = selectedOrder,
                            getSorterText = { stringResource(it.title) },
                            onSorterChanged = {
                                viewModel.changeSelectedSorter(it)
                                viewModel.sortBy(
                                    TelemedicineSorterOrder(
                                        sorter = it,
                                        order = selectedOrder
                                    )
                                )
                            },
                            onOrderChanged = {
                                viewModel.changeSelectedOrder(it)
                                viewModel.sortBy(
                                    TelemedicineSorterOrder(
                                        sorter = selectedSorter,
                                        order = it
                                    )
                                )
                            }
                        )
                    }
                }
            )
            // Shows loading while a refresh runs or while a retry countdown is pending.
            LoadingButton(
                lastRefreshDate = stringsRepository.getDateAtTime(lastRefreshDate),
                loading = isRefreshing || retryState is RetryState.RetryingIn,
                content = {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = null
                    )
                },
                onClick = {
                    if (navigator.lastItem is TelemedicinePendingReportRequestDetailScreen) {
                        // Closing an open detail and clearing the selection before refreshing
                        // means the refreshed list has no selection for the listStatus effect to
                        // reopen.
                        navigator.pop()
                        viewModel.selectedItemId.update { null }
                    }
                    viewModel.refreshList()
                }
            )
            // Animates the label when the refresh date text changes.
            AnimatedContent(targetState = lastRefreshDateAndTime) {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Cancelling tells the view model to stop the pending automatic retry.
            RetryCountdownBanner(
                retryState = retryState,
                onCancel = { viewModel.cancelRetry() }
            )
            // Cross-fades between loading, empty, error and list content whenever the status
            // object changes.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
            ) {
                when (it) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        // Remembered per item list, so regrouping happens only when the list
                        // changes. The grouping key is a TelemedicineCenterItem built from each
                        // report's center id, name and picture URL.
                        val groupedTelemedicineCenters = remember(it.itemList) {
                            it.itemList.groupBy { report ->
                                TelemedicineCenterItem(
                                    id = report.telemedicineCenterId,
                                    name = report.telemedicineCenterName,
                                    pictureUrl = report.telemedicineCenterPictureUrl
                                )
                            }
                        }
                        TelemedicinePendingReportRequestsListView(
                            modifier = Modifier.fillMaxSize(),
                            requestsByGroup = groupedTelemedicineCenters,
                            selectedItemId = selectedItemId,
                            keyword = filterQuery,
                            onClick = { id ->
                                if (selectedItemId != id) {
                                    // Clicking the row that is already selected does nothing. Any
                                    // other row becomes the selection first, so the list
                                    // highlights it at once.
                                    viewModel.selectedItemId.update { id }
                                    if (
                                        navigator.lastItemOrNull is
                                                TelemedicinePendingReportRequestDetailScreen
                                    ) {
                                        // Removes the detail screen of the previous selection, so
                                        // details for two requests are never stacked.
                                        navigator.pop()
                                    }
                                    // Pushes the new detail on the next frame, keeping the push
                                    // apart from the pop done in the same click.
                                    scope.onNextFrame {
                                        navigator.push(
                                            TelemedicinePendingReportRequestDetailScreen(
                                                openReportRequestId = id
                                            )
                                        )
                                    }
                                }
                            }
                        )
                    }

                    is FilteredListAdapter.ListStatus.Empty -> {
                        // Shown when the load succeeded but no item passed the current filters and
                        // query.
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            message = stringResource(Res.string.no_exams_found)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        // The try-again button runs the same refresh as the top refresh button,
                        // without closing any detail screen.
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            message = stringResource(Res.string.failed_to_load_telemedicine_list),
                            confirmButtonMessage = stringResource(Res.string.try_again),
                            confirmButtonAction = { viewModel.refreshList() }
                        )
                    }

                    is FilteredListAdapter.ListStatus.Loading,
                    FilteredListAdapter.ListStatus.UnInitialized -> {
                        // The uninitialized status also shows the spinner, so nothing flashes as
                        // empty before the first load finishes.
                        SimpleLoadingView(
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    }
}
