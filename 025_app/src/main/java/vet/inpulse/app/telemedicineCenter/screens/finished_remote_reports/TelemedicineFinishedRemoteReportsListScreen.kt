/*
 * Shows the list of finished remote telemedicine reports, with search, filters, sorting, manual
 * refresh and a retry countdown. All state comes from an injected view model as state flows that
 * are collected into Compose state, and every user action is sent back to that view model. The
 * filter set holds the search text as a Query entry, so the search field and the filter panel edit
 * one shared set. Picking a list item stores its id in the view model and pushes a detail screen,
 * popping any detail screen already on top so only one stays open. Three effects run on first
 * composition, on changes to the navigator stack and on changes to the list status.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.failed_to_load_telemedicine_list
import zalnenex.app.generated.resources.filter_variant
import zalnenex.app.generated.resources.last_refresh
import zalnenex.app.generated.resources.no_exams_found
import zalnenex.app.generated.resources.refresh
import zalnenex.app.generated.resources.search
import zalnenex.app.generated.resources.try_again
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource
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
import vet.inpulse.app.telemedicineCenter.data.RetryState
import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel
import vet.inpulse.app.telemedicineCenter.views.finished_remote_reports.TelemedicineFinishedRemoteReportsListView
import vet.inpulse.app.telemedicineCenter.views.shared.RetryCountdownBanner
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.app.telemedicineCenter.views.shared.LoadingButton
import vet.inpulse.core.models.repository.StringsRepository
import kotlin.uuid.ExperimentalUuidApi

/**
 * Has no fields. Every piece of state lives in the injected view model, so this screen object
 * carries nothing between compositions.
 */
class TelemedicineFinishedRemoteReportsListScreen : Screen {

    @OptIn(ExperimentalUuidApi::class)
    @Composable
    override fun Content() {
        // koinInject resolves the view model from Koin and keeps the same instance across
        // recompositions of this composable.
        val viewModel: TelemedicineFinishedRemoteReportsListViewModel = koinInject()
        logger.d { "ViewModel = $viewModel" }
        val stringsRepository: StringsRepository = koinInject()

        val showFilter by viewModel.showFilterAndOrder.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val listStatus by viewModel.listStatus.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        val retryState by viewModel.retryState.collectAsState()
        val lastRefreshDate by viewModel.lastRefreshDate.collectAsState()

        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()

        val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()
        val availableSpecies by viewModel.availableSpecies.collectAsState()
        val availableBreeds by viewModel.availableBreeds.collectAsState()

        // Reads the text of the first Query filter in the set, or an empty string when there is
        // none. For example, a filter set holding Query("rex") gives "rex". The search field and
        // the list's keyword highlight both use this value.
        val filterQuery by derivedStateOf {
            filters.firstOrNull { it is TelemedicineFilter.Query }?.let { (it as TelemedicineFilter.Query).query } ?: ""
        }

        val lastRefreshText = stringResource(Res.string.last_refresh)
        // Keyed on lastRefreshDate, so a new derived state, and with it a new label, is built each
        // time the view model publishes a new refresh date.
        val lastRefreshDateAndTime by remember(lastRefreshDate) {
            derivedStateOf {
                lastRefreshText + " " + stringsRepository.getDateAtTime(lastRefreshDate)
            }
        }

        // Runs on every composition. currentOrThrow throws when no LocalTopBarState value is
        // provided above this screen.
        LocalTopBarState.currentOrThrow.properties("", true)

        // This scope is tied to the composition, so anything launched through it is cancelled when
        // the screen leaves composition.
        val scope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow

        // The Unit key makes this run once each time the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            refreshFinishedReports(viewModel)
        }

        // Runs again whenever the navigator's stack contents change, for example after a detail
        // screen is pushed or popped.
        LaunchedEffect(navigator.items) {
            clearSelectionIfSingleTab(navigator, viewModel)
        }

        // Runs again on each new list status and passes the selected id as it stands in that
        // composition.
        LaunchedEffect(listStatus) {
            popSelectedItemIfMissing(viewModel, navigator, listStatus, selectedItemId)
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Typing removes any existing Query entry and adds a new one, so the set never holds
            // more than one Query. For example, {Query("a"), X} becomes {X, Query("ab")} after
            // typing "b".
            ListTopBar(
                text = filterQuery,
                placeHolder = stringResource(Res.string.search),
                openSupportPanel = showFilter,
                onTextChanged = {
                    viewModel.changeFilter((filters.filter { it !is TelemedicineFilter.Query } + TelemedicineFilter.Query(it)).toSet())
                },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            viewModel.showFilter(!showFilter)
                        }
                    ) {
                        Icon(
                            imageVector = vectorResource(Res.drawable.filter_variant),
                            contentDescription = null,
                        )
                    }
                },
                supportPanel = {
                    Column(
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The trailing lambda's filters parameter shadows the collected state and
                        // replaces the whole filter set in the view model.
                        TelemedicineFiltersView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            showCanceledFilter = true,
                            showFavoriteFilter = true,
                            filters = filters,
                            telemedicineCenters = telemedicineCenters,
                            availableSpecies = availableSpecies,
                            availableBreeds = availableBreeds,
                        ) { filters ->
                            viewModel.changeFilter(filters)
                        }

                        // Each callback stores the changed half of the sort choice, then sorts at
                        // once, taking the other half from the collected state. The collected
                        // value shows the new choice only after the next recomposition. For
                        // example, with sorter A descending, choosing B calls sortBy(B,
                        // descending).
                        SorterAndOrderView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            sorterList = FinishedReportsSorter.entries,
                            selectedSorter = selectedSorter,
                            selectedOrder = selectedOrder,
                            getSorterText = { stringResource(it.title) },
                            onSorterChanged = { sorter ->
                                viewModel.changeSelectedSorter(sorter)
                                viewModel.sortBy(
                                    FinishedReportsSorterOrder(
                                        sorter = sorter,
                                        order = selectedOrder,
                                    )
                                )
                            },
                            onOrderChanged = { order ->
                                viewModel.changeSelectedOrder(order)
                                viewModel.sortBy(
                                    FinishedReportsSorterOrder(
                                        sorter = selectedSorter,
                                        order = order,
                                    )
                                )
                            }
                        )
                    }
                },
            )

            // The button shows its loading state while a refresh is running and also during a
            // retry countdown.
            LoadingButton(
                onClick = {
                    // close an open detail screen before refreshing the list
                    if (navigator.lastItem is TelemedicineFinishedRemoteReportDetailScreen) {
                        // lastItem is read without a null check here, unlike the list click
                        // handler below, which uses lastItemOrNull.
                        navigator.pop()
                    }

                    viewModel.refreshList()
                },
                content = { Text(text = stringResource(Res.string.refresh)) },
                loading = isRefreshing || retryState is RetryState.RetryingIn,
            )

            // The refresh label animates with the default transition each time the formatted
            // string changes.
            AnimatedContent(targetState = lastRefreshDateAndTime) {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Normal,
                )
            }

            // The banner receives the raw retry state, and cancelling only forwards to the view
            // model.
            RetryCountdownBanner(
                retryState = retryState,
                onCancel = {
                    viewModel.cancelRetry()
                },
            )

            // The content lambda uses its own listState parameter rather than the outer
            // listStatus. During the fade, the outgoing content keeps drawing the status it was
            // created with.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
            ) { listState ->
                when (listState) {
                    is FilteredListAdapter.ListStatus.Success -> {
                        // A click on the item that is already selected does nothing, so a repeated
                        // tap neither re-pushes nor reopens the detail screen.
                        TelemedicineFinishedRemoteReportsListView(
                            modifier = Modifier.fillMaxSize(),
                            items = listState.itemList,
                            selectedItemId = selectedItemId,
                            keyword = filterQuery,
                        ) { telemedicineItemId ->
                            if (selectedItemId != telemedicineItemId) {
                                // The id is written first, so the list highlights the new row even
                                // before the detail screen appears.
                                viewModel.selectedItemId.update { telemedicineItemId }
                                // lastItemOrNull avoids failing on an empty stack. Popping an
                                // existing detail screen keeps detail screens from piling up when
                                // the user moves from item to item.
                                if (navigator.lastItemOrNull is TelemedicineFinishedRemoteReportDetailScreen) {
                                    navigator.pop()
                                }
                                // The push is launched through onNextFrame on the composition
                                // scope instead of running directly after the pop in the same
                                // handler.
                                scope.onNextFrame {
                                    navigator.push(TelemedicineFinishedRemoteReportDetailScreen(telemedicineItemId))
                                }
                            }
                        }
                    }

                    is FilteredListAdapter.ListStatus.Empty -> {
                        SimpleMessageView(
                            Modifier.fillMaxSize(),
                            message = stringResource(Res.string.no_exams_found),
                        )
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        // Try again calls the same refreshList as the refresh button, but without
                        // first popping an open detail screen.
                        SimpleMessageView(
                            Modifier.fillMaxSize(),
                            message = stringResource(Res.string.failed_to_load_telemedicine_list),
                            confirmButtonMessage = stringResource(Res.string.try_again),
                            confirmButtonAction = { viewModel.refreshList() },
                        )
                    }

                    is FilteredListAdapter.ListStatus.Loading, FilteredListAdapter.ListStatus.UnInitialized -> {
                        // Loading is matched by type and UnInitialized by equality, and both show
                        // the same full-size loading view.
                        SimpleLoadingView(
                            Modifier.fillMaxSize(),
                        )
                    }

                }
            }
        }
    }
}
