/*
 * Shows the list of finished remote reports, with search, filters, sorting, a manual refresh and a
 * detail pane opened by pushing a screen onto the Voyager navigator. Every piece of state comes
 * from flows on an injected view model, collected as Compose state, and every user action goes
 * back through that view model's methods or flows. Two launched effects keep the selected report
 * id consistent with the navigator stack and with the current list contents. List rendering is
 * chosen by the list status, so loading, empty, error and loaded states each get their own view.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.last_refresh
import zalnenex.app.generated.resources.no_exams_found
import zalnenex.app.generated.resources.search
import kotlinx.coroutines.flow.update
import kotlin.uuid.ExperimentalUuidApi
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorter
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.app.telemedicineCenter.views.finished_remote_reports.TelemedicineFinishedRemoteReportsListView
import vet.inpulse.app.telemedicineCenter.views.shared.LoadingButton
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter.ListStatus

/**
 * Has no constructor parameters; everything it displays is read from the view model and
 * repositories injected inside Content.
 */
class TelemedicineFinishedRemoteReportsListScreen : Screen {

    @Composable
    @OptIn(ExperimentalUuidApi::class)
    override fun Content() {
        val viewModel = koinInject<TelemedicineFinishedRemoteReportsListViewModel>()
        logger.d { "ViewModel = $viewModel" }

        val stringsRepository = koinInject<StringsRepository>()

        // Each collected flow triggers recomposition when it emits, so the values below are always
        // the latest snapshot seen by this composition.
        val showFilter by viewModel.showFilterAndOrder.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val listStatus by viewModel.listStatus.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        val lastRefreshDate by viewModel.lastRefreshDate.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()

        // Takes the text of the first Query filter in the set, or an empty string when none
        // exists; for example filters {Query("rex"), some center filter} yield "rex".
        val query by derivedStateOf {
            filters.firstOrNull { it is TelemedicineFilter.Query }?.let { (it as TelemedicineFilter.Query).query } ?: ""
        }
        val lastRefreshText = stringResource(Res.string.last_refresh)
        // Keyed on lastRefreshDate so a new date rebuilds the label; the resource text is read
        // beforehand because stringResource can only be called during composition, not inside
        // derivedStateOf.
        val lastRefreshDateAndTime by remember(lastRefreshDate) {
            derivedStateOf { lastRefreshText + " " + stringsRepository.getDateAtTime(lastRefreshDate) }
        }

        // An empty title with the drawer button added automatically.
        LocalTopBarState.currentOrThrow.properties(
            title = "",
            automaticallyAddDrawerButton = true
        )

        val scope = rememberCoroutineScope()

        val navigator = LocalNavigator.currentOrThrow
        // Re-runs on every change to the navigator stack, such as a push, pop or back gesture.
        LaunchedEffect(navigator.items) {
            // Clears the selection once the detail screen is no longer on top
            if (navigator.lastItemOrNull !is TelemedicineFinishedRemoteReportDetailScreen) {
                viewModel.selectedItemId.update { null }
            }
        }

        // Re-runs whenever the list status changes and compares against the selected id captured
        // at that moment; e.g. with id 7 selected, a refresh returning a list without 7 clears the
        // selection and pops an open detail screen.
        LaunchedEffect(listStatus) {
            // Drops a selection that the current list no longer contains
            val status = listStatus
            val selectedId = selectedItemId
            if (status is ListStatus.Success && selectedId != null && status.itemList.none { it.id == selectedId }) {
                viewModel.selectedItemId.update { null }
                if (navigator.lastItemOrNull is TelemedicineFinishedRemoteReportDetailScreen) {
                    navigator.pop()
                }
            }
        }

        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {

            // Typing rebuilds the filter set by dropping any existing Query filter and adding one
            // with the new text, so at most one Query filter is present and all other filters are
            // kept.
            ListTopBar(
                query = query,
                searchLabel = stringResource(Res.string.search),
                showSorterAndFilters = showFilter,
                onQueryChange = { newText -> viewModel.changeFilter((filters.filter { it !is TelemedicineFilter.Query } + TelemedicineFilter.Query(newText)).toSet()) },
                filterButton = {
                    IconButton(onClick = { viewModel.showFilter(!showFilter) }) {
                        filterIcon()
                    }
                },
                actions = {
                    Column(horizontalAlignment = Alignment.Start) {
                        // Filter changes from this view replace the whole filter set in the view
                        // model.
                        TelemedicineFiltersView(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            onlyFinishedFilters = true,
                            filters = filters,
                            telemedicineCenters = telemedicineCenters,
                            changeFilterList = { newFilter -> viewModel.changeFilter(newFilter) }
                        )
                        // Each callback passes the newly chosen value from its own parameter and
                        // the other half from collected state, because selectedSorter and
                        // selectedOrder still hold the old values until the next recomposition.
                        SorterAndOrderView(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            sorters = FinishedReportsSorter.entries,
                            selectedSorter = selectedSorter,
                            selectedOrder = selectedOrder,
                            getSorterName = { stringResource(it.title) },
                            onSorterSelected = {
                                viewModel.changeSelectedSorter(it)
                                viewModel.sortBy(FinishedReportsSorterOrder(selectedSorter = it, selectedOrder = selectedOrder))
                            },
                            changeSorterOrder = {
                                viewModel.changeSelectedOrder(it)
                                viewModel.sortBy(FinishedReportsSorterOrder(selectedSorter = selectedSorter, selectedOrder = it))
                            },
                        )
                    }
                },
            )

            // Refreshing closes any open detail screen before asking the view model to reload, so
            // a detail for a report that may disappear is not left showing.
            LoadingButton(
                loading = isRefreshing,
                content = {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        refreshIconOrNull()
                        Text(
                            text = "Atualizar Lista",
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                },
                onClick = {
                    if (navigator.lastItem is TelemedicineFinishedRemoteReportDetailScreen) {
                        navigator.pop()
                    }
                    viewModel.refreshList()
                }
            )
            // The content is keyed on the formatted string, so the text animates only when the
            // refresh label actually changes.
            AnimatedContent(lastRefreshDateAndTime) { lastRefreshDate ->
                Text(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).padding(horizontal = 8.dp),
                    text = lastRefreshDate,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }

            // Switching between list statuses crossfades the old view out while the new one fades
            // in.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                }
            ) {
                // Empty and Error share the same "no exams found" message; UnInitialized and
                // Loading share the loading view.
                when(it) {
                    is ListStatus.Success -> {
                        // A click on the already selected report does nothing; any other click
                        // records the new id, closes an existing detail screen and then opens a
                        // detail for the clicked id, so at most one detail screen sits on top of
                        // this list.
                        TelemedicineFinishedRemoteReportsListView(
                            modifier = Modifier.fillMaxSize(),
                            reports = it.itemList,
                            selectedId = selectedItemId,
                            query = query,
                            onItemClick = { id ->
                                if(id != selectedItemId) {
                                    viewModel.selectedItemId.update { id }

                                    if(navigator.lastItemOrNull is TelemedicineFinishedRemoteReportDetailScreen) {
                                        navigator.pop()
                                    }

                                    // The push waits for onNextFrame on the screen's coroutine
                                    // scope, so the pop above and the push do not run in the same
                                    // frame.
                                    scope.onNextFrame {
                                        navigator.push(
                                            TelemedicineFinishedRemoteReportDetailScreen(
                                                id
                                            )
                                        )
                                    }
                                }
                            },
                        )
                    }

                    is ListStatus.Empty, is ListStatus.Error -> {
                        // Shown for both an empty result and a load error.
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            message = stringResource(Res.string.no_exams_found),
                        )
                    }

                    is ListStatus.UnInitialized, is ListStatus.Loading -> {
                        // Covers the state before the first load and any load in progress.
                        SimpleLoadingView(Modifier.fillMaxSize())
                    }
                }
            }
        }
    }
}
