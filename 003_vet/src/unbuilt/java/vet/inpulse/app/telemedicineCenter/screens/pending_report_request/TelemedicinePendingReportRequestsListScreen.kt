/*
 * Shows pending report requests grouped by telemedicine center, with a search box, filter and sort
 * panels, a refresh button and the last refresh time. Every value shown comes from StateFlows on
 * the Koin-injected view model, collected as Compose state, and user actions go back through view
 * model methods that update those flows. Navigation to the detail screen is driven from two
 * places: an effect that reacts to each new list status, and the row click handler. The selected
 * exam id lives in the view model, so the list highlight and the auto-navigation effect read the
 * same value.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import vet.inpulse.app.telemedicineCenter.data.TelemedicineCenterItem
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel
import vet.inpulse.app.telemedicineCenter.views.pending_report_request.TelemedicinePendingReportRequestsListView
import vet.inpulse.app.telemedicineCenter.views.shared.LoadingButton
import vet.inpulse.app.telemedicineCenter.views.shared.TelemedicineFiltersView
import vet.inpulse.core.models.repository.StringsRepository

/**
 * A Voyager screen that holds no state of its own and reads everything from the injected view
 * model.
 */
class TelemedicinePendingReportRequestsListScreen : Screen {

    @Composable
    override fun Content() {
        val viewModel: TelemedicinePendingReportRequestsListViewModel = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val listStatus by viewModel.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val selectedId by viewModel.selectedItemId.collectAsState()
        val showFilter by viewModel.showFilterAndOrder.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        val lastRefreshDate by viewModel.lastRefreshDate.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()
        // The search text is taken from the first Query filter in the set, or an empty string when
        // there is none. For example, the set {Query("rex"), another filter} gives "rex". Reading
        // the delegated filters state inside derivedStateOf recomputes the value whenever the
        // filter set changes.
        val filterQuery by remember {
            derivedStateOf {
                filters.firstOrNull { it is TelemedicineFilter.Query }?.run { (this as TelemedicineFilter.Query).query }.orEmpty()
            }
        }
        val lastRefreshLabel = stringResource(Res.string.last_refresh)
        // Joins the localized prefix with the formatted date and is rebuilt when lastRefreshDate
        // changes. Each new string becomes the target of the AnimatedContent below, which animates
        // the label change.
        val lastRefreshFullLabel by remember(lastRefreshDate) {
            derivedStateOf {
                "${lastRefreshLabel} ${stringsRepository.getDateAtTime(lastRefreshDate)}"
            }
        }
        // Sets the shared top bar properties on each recomposition, passing an empty string as the
        // first argument.
        LocalTopBarState.currentOrThrow.properties("", true)

        val coroutineScope = rememberCoroutineScope()

        val navigator = LocalNavigator.currentOrThrow
        val currentItemList = navigator.items


        // Runs again whenever the navigator's item list changes. It reports canPop to the view
        // model. When the stack holds at most one entry, the detail screen is gone, so the
        // selection is cleared and no row stays highlighted.
        LaunchedEffect(currentItemList) {
            viewModel.setCanGoBack(navigator.canPop)
            if (navigator.items.size < 2) {
                viewModel.selectedItemId.update { null }
            }
        }

        // Runs on each change of list status but acts only on Success when the navigator cannot
        // pop. If an exam is still selected and the top screen is not a detail screen, that exam's
        // detail is pushed again. Otherwise, outside two-pane mode, the list screen is replaced by
        // the detail for the first item in the list.
        LaunchedEffect(listStatus) {
            if (listStatus is FilteredListAdapter.ListStatus.Success) {
                if (!navigator.canPop) {
                    if (navigator.lastItem !is TelemedicinePendingReportRequestDetailScreen && selectedId != null) {
                        onNextFrame {
                            navigator.push(
                                TelemedicinePendingReportRequestDetailScreen(
                                    examId = selectedId!!
                                )
                            )
                        }
                    } else if (!viewModel.isTwoPane()) {
                        onNextFrame {
                            navigator.replace(
                                TelemedicinePendingReportRequestDetailScreen(
                                    examId = (listStatus as FilteredListAdapter.ListStatus.Success).itemList.first().id
                                )
                            )
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            // On a new query, any existing Query filter is dropped and the new one is added, while
            // the other filters are kept. For example, {Query("a"), X} with input "ab" becomes {X,
            // Query("ab")}.
            ListTopBar(
                filterSearchQuery = filterQuery,
                placeHolderLabel = stringResource(Res.string.search),
                showFilter = showFilter,
                onQueryChanged = { query ->
                    viewModel.changeFilter(filters.filter { filter -> filter !is TelemedicineFilter.Query }
                        .plus(TelemedicineFilter.Query(query)).toSet())
                },
                filterButtonIcon = {
                    IconButton(onClick = { viewModel.showFilter(!showFilter) }) {
                        Icon(imageVector = Icons.Default.FilterList, contentDescription = null)
                    }
                },
                filterAndOrderContent = {
                    Column(horizontalAlignment = Alignment.Start) {
                        TelemedicineFiltersView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            false,
                            states = filters,
                            telemedicineCenters = telemedicineCenters,
                            onUpdate = {
                                viewModel.changeFilter(it)
                            }
                        )
                        // Each callback stores its own new value and then calls sortBy with that
                        // value paired with the other one captured in this composition. The
                        // collected state has not yet updated at that point, so the new value must
                        // be passed directly instead of being read back.
                        SorterAndOrderView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            sorters = TelemedicineSorter.entries,
                            sorterName = {
                                stringResource(it.title)
                            },
                            selectedSorter = selectedSorter,
                            selectedOrder = selectedOrder,
                            onSorterSelected = {
                                viewModel.changeSelectedSorter(it)
                                viewModel.sortBy(
                                    TelemedicineSorterOrder(
                                        selectedSorter = it,
                                        selectedOrder = selectedOrder
                                    )
                                )
                            },
                            onOrderChanged = {
                                viewModel.changeSelectedOrder(it)
                                viewModel.sortBy(
                                    TelemedicineSorterOrder(
                                        selectedSorter = selectedSorter,
                                        selectedOrder = it
                                    )
                                )
                            }
                        )
                    }
                }
            )

            // The button label shows only the formatted date. When a detail screen is on top, it
            // is popped and the selection is cleared before refreshList. With the selection
            // cleared, the status effect above will not reopen the old exam when the new list
            // arrives.
            LoadingButton(
                label = stringsRepository.getDateAtTime(lastRefreshDate),
                loading = isRefreshing,
                icon = {
                    Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
                },
                onClick = {
                    if (navigator.lastItem is TelemedicinePendingReportRequestDetailScreen) {
                        navigator.pop()
                        viewModel.selectedItemId.update { null }
                    }
                    viewModel.refreshList()
                })

            // Animates the switch whenever the full "last refresh" label changes.
            AnimatedContent(
                targetState = lastRefreshFullLabel,
            ) {
                Text(text = it)
            }

            // Cross-fades between list states, with the new content fading in while the old one
            // fades out.
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
            ) {
                // The Error and Empty states show the same "no exams found" message, and the
                // UnInitialized and Loading states both show the loading view.
                when (it) {
                    is FilteredListAdapter.ListStatus.Error -> {
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            text = stringResource(Res.string.no_exams_found)
                        )
                    }

                    is FilteredListAdapter.ListStatus.Empty -> {
                        SimpleMessageView(
                            modifier = Modifier.fillMaxSize(),
                            text = stringResource(Res.string.no_exams_found)
                        )
                    }

                    FilteredListAdapter.ListStatus.UnInitialized,
                    is FilteredListAdapter.ListStatus.Loading -> {
                        SimpleLoadingView(modifier = Modifier.fillMaxSize())
                    }

                    is FilteredListAdapter.ListStatus.Success -> {
                        val examList = it.itemList
                        // Exams are grouped by a center key built from the center id, name and
                        // picture URL. Exams whose three fields produce equal keys share a group.
                        // groupBy keeps groups, and exams within them, in first-seen order. The
                        // grouping is remembered per examList, so it is redone only when a new
                        // list arrives.
                        val groupedList = remember(examList) {
                            examList.groupBy { exam ->
                                TelemedicineCenterItem(
                                    id = exam.telemedicineCenterId,
                                    name = exam.telemedicineCenterName,
                                    pictureUrl = exam.telemedicineCenterPictureUrl
                                )
                            }
                        }

                        TelemedicinePendingReportRequestsListView(
                            modifier = Modifier.fillMaxSize(),
                            items = groupedList,
                            selectedItemId = selectedId,
                            searchQuery = filterQuery,
                            onItemClicked = { exam ->
                                if (exam != selectedId) {
                                    // Clicking the exam that is already selected does nothing.
                                    // Otherwise the new id is stored first so the highlight moves.
                                    // Any detail screen on top is popped so detail screens never
                                    // pile up, and the new detail is pushed through the remembered
                                    // coroutine scope. For example, the stack [List, Detail(7)]
                                    // with a click on exam 9 becomes [List] and then [List,
                                    // Detail(9)].
                                    viewModel.selectedItemId.update { exam }
                                    if (navigator.lastItemOrNull is TelemedicinePendingReportRequestDetailScreen) {
                                        navigator.pop()
                                    }
                                    coroutineScope.onNextFrame {
                                        navigator.push(
                                            TelemedicinePendingReportRequestDetailScreen(
                                                examId = exam
                                            )
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
