/*
 * Shows pending report requests from TelemedicinePendingReportRequestsListViewModel as a
 * searchable, filterable, sortable list and opens TelemedicinePendingReportRequestDetailScreen for
 * them. Content collects the view model's flows as Compose state. Two LaunchedEffects react to the
 * navigator stack and to the list status: one starts the initial load, the other pops, replaces or
 * pushes screens depending on whether the list is empty, failed or loaded. The search bar rewrites
 * the filter set, and the refresh button and the empty and error views all call refreshList.
 * Selection lives in viewModel.selectedItemId, which both the auto-select step and row taps write.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Timelapse
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.Update
import zalnenex.app.generated.resources.last_refresh
import zalnenex.app.generated.resources.no_item_found
import zalnenex.app.generated.resources.no_item_found_description
import zalnenex.app.generated.resources.search

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.screens.pending_report_request.TelemedicinePendingReportRequestDetailScreen
import vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request.TelemedicinePendingReportRequestsListViewModel
import vet.inpulse.app.telemedicineCenter.views.shared.LoadingButton
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Holds no state of its own. All data comes from the view model and the strings repository, which
 * are obtained through Koin on each composition of Content.
 */
class TelemedicinePendingReportRequestsListScreen : Screen {
    @Composable
    override fun Content() {
        val viewModel = koinInject<TelemedicinePendingReportRequestsListViewModel>()
        val stringsRepository = koinInject<StringsRepository>()
        // Each collectAsState turns a view-model flow into Compose state. A new value recomposes
        // whatever reads it and also restarts any effect keyed on it, such as the listStatus
        // effect.
        val listStatus by viewModel.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        val showFilter by viewModel.showFilterAndOrder.collectAsState()
        val isRefreshing by viewModel.isRefreshing.collectAsState()
        val lastRefreshDate by viewModel.lastRefreshDate.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val telemedicineCenters by viewModel.telemedicineCenters.collectAsState()
        // Picks the text of the first Query filter, or an empty query when none exists. Because
        // filters is a delegated State read inside derivedStateOf, the result is recomputed
        // whenever the filter set changes, even though remember has no key.
        val filterQuery by remember {
            derivedStateOf {
                (filters.firstOrNull { it is TelemedicineFilter.Query } as? TelemedicineFilter.Query)?.query.orEmpty()
            }
        }
        val lastRefreshText = stringResource(Res.string.last_refresh)
        // Keyed on lastRefreshDate, so a new date rebuilds the derived text. For example, the
        // last_refresh string followed by a space and the formatted date becomes the caption
        // animated below.
        val lastRefreshDateAndTime by remember(lastRefreshDate) {
            derivedStateOf {
                lastRefreshText + " " + stringsRepository.getDateAtTime(lastRefreshDate)
            }
        }
        // Runs on every composition, not inside an effect, so the top bar properties are reapplied
        // each time this screen recomposes.
        LocalTopBarState.currentOrThrow.properties("", true)
        val scope = rememberCoroutineScope()
        // Inside this block, items, lastItem, push, pop, replace and replaceAll all act on the
        // current navigator stack.
        with(LocalNavigator.currentOrThrow) {
            // Restarts whenever the stack changes. A stack of [List] gives a count of 1 and loads.
            // [List, Detail] still counts 1, so pushing a detail screen loads again. [List, List]
            // counts 2, and the second copy skips the load.
            LaunchedEffect(items) {
                if (items.count { it is TelemedicinePendingReportRequestsListScreen } <= 1)
                    viewModel.loadInitialRequests()
            }
            // Navigation side effects are tied to status changes rather than to composition, so
            // each new status is handled once instead of on every recomposition.
            LaunchedEffect(listStatus) {
                when (val status = listStatus) {
                    FilteredListAdapter.ListStatus.NoItems -> {
                        // An empty list leaves nothing for an open detail screen to show, so only
                        // a detail screen on top is removed. The list itself stays.
                        if (lastItem is TelemedicinePendingReportRequestDetailScreen)
                            pop()
                    }

                    is FilteredListAdapter.ListStatus.Error -> {
                        // An Unauthorized error replaces the entire stack, list and detail screens
                        // included, so back navigation cannot return here. Other error kinds are
                        // only rendered by the body below.
                        if (status.status is EntityLoadErrorStatuses.Unauthorized) {
                            replaceAll(UnauthenticatedScreen())
                        }
                    }

                    is FilteredListAdapter.ListStatus.Loaded -> {
                        // Auto-selects only when nothing is selected yet and showTabs is set. A
                        // user's existing selection is therefore never overridden by a reload.
                        if (selectedItemId == null && showTabs) {
                            val id = status.content.firstOrNull()?.id
                            // selectRequest is called even with a null id when the loaded content
                            // is empty, while a screen is pushed only for a non-null id.
                            viewModel.selectRequest(id)
                            if (id != null)
                                push(
                                    TelemedicinePendingReportRequestDetailScreen(
                                        id
                                    )
                                )
                        }
                    }

                    // Loading needs no navigation. The body shows the spinner instead.
                    FilteredListAdapter.ListStatus.Loading -> {

                    }
                }
            }
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val searchText = stringResource(Res.string.search)
                // onQueryChange drops every existing Query filter and appends the new one, then
                // converts the result to a set, so at most one Query survives. Typing "ab" over
                // {Query("a"), X} yields {X, Query("ab")}.
                ListTopBar(
                    query = filterQuery,
                    hint = searchText,
                    showFilter = showFilter,
                    onQueryChange = {
                        val filters2 =
                            filters.filter { it !is TelemedicineFilter.Query } + TelemedicineFilter.Query(
                                it
                            )
                        viewModel.changeFilter(filters2.toSet())
                    },

                    onFilter = {
                        with(viewModel) {
                            // Called with the view model as receiver and passed the current
                            // showFilter value.
                            filterSheet(showFilter)
                        }
                    },
                    onOrder = {
                        with(viewModel) {
                            // Receives the current order, sorter, filters and centers as read in
                            // this composition.
                            orderSheet(
                                selectedOrder = selectedOrder,
                                selectedSorter = selectedSorter,
                                filters = filters,
                                centers = telemedicineCenters
                            )
                        }
                    }
                )
                // Shows only the formatted date, while the caption below adds the last_refresh
                // prefix.
                LoadingButton(
                    refreshText = stringsRepository.getDateAtTime(lastRefreshDate),
                    isLoading = isRefreshing,
                    icon = {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null
                        )
                    },
                    onClick = {
                        // Leave the detail screen open for a request before reloading the list
                        if (lastItem is TelemedicinePendingReportRequestDetailScreen) {
                            // The pop and the cleared selection together let the Loaded branch of
                            // the status effect auto-select and push a detail screen again, if the
                            // status later changes to Loaded while showTabs is set.
                            pop()
                            viewModel.selectedItemId.update { null }
                        }
                        viewModel.refreshList()
                    }
                )
                // AnimatedContent animates only when the caption text actually changes, using the
                // default transition.
                AnimatedContent(
                    targetState = lastRefreshDateAndTime
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth()
                            .padding(top = 3.dp),
                        style = TextStyle(fontStyle = FontStyle.Italic),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
                // Crossfades between status layouts. The content lambda uses its own listState
                // rather than listStatus, so the outgoing layout keeps drawing the status it was
                // created for while it fades out.
                AnimatedContent(
                    targetState = listStatus,
                    transitionSpec = {
                        fadeIn() togetherWith fadeOut()
                    }
                ) { listState ->
                    when (listState) {
                        // The empty state offers a refresh. Unlike the top refresh button, it does
                        // not pop a detail screen or clear the selection first.
                        FilteredListAdapter.ListStatus.NoItems -> {
                            Row(
                                modifier = Modifier.weight(1f).fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                        .padding(top = 24.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // The content description is a literal string, not a string
                                    // resource, so it is not localized through Res.
                                    Icon(
                                        imageVector = Icons.Outlined.FileOpen,
                                        contentDescription = "Lista Vuota",
                                        tint = LocalContentColor.current,
                                        modifier = Modifier.size(80.dp)
                                    )
                                    Text(
                                        text = stringResource(Res.string.no_item_found),
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onBackground
                                    )
                                    Text(
                                        text = stringResource(Res.string.no_item_found_description),
                                        color = MaterialTheme.colorScheme.onBackground
                                    )
                                    Button(onClick = {
                                        with(viewModel) {
                                            refreshList()
                                        }
                                    }) {
                                        Text(stringResource(Res.string.Update))
                                    }
                                }
                            }
                        }

                        is FilteredListAdapter.ListStatus.Loaded -> {
                            // Requires that Loaded content from this view model holds only Pending
                            // items. The cast is unchecked, so a wrong element type would fail
                            // only when that element is read as Pending.
                            val dataList = listState.content as List<RemoteReportRequestItem.Pending>
                            LazyColumn(
                                modifier = Modifier.weight(1f)
                                    .fillMaxWidth(),
                            ) {
                                items(
                                    dataList
                                ) { item ->
                                    val background = if (item.id == selectedItemId && showTabs)
                                        MaterialTheme.colorScheme.tertiaryContainer
                                    else
                                        MaterialTheme.colorScheme.surface
                                    val primaryContentColor =
                                        contentColorFor(backgroundColor = background)
                                    // Secondary text follows the row background. Unselected rows
                                    // use onSurface at 70% alpha, and highlighted rows use the
                                    // on-color for tertiaryContainer at 70% alpha. If a theme made
                                    // tertiaryContainer equal surface, the surface branch would
                                    // apply.
                                    val secondaryContentColor = if (background == MaterialTheme.colorScheme.surface)
                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                                    else
                                        primaryContentColor.copy(alpha = 0.7f)
                                    ListItem(
                                        headlineContent = {
                                            Text(
                                                text = item.doctorName,
                                                fontWeight = FontWeight.Bold,
                                                color = primaryContentColor
                                            )
                                        },
                                        modifier = Modifier.clickable {
                                            // Runs in the screen's remembered scope. The selection
                                            // is recorded before any navigation, so the new detail
                                            // screen is pushed with the selection already in
                                            // place.
                                            scope.launch {
                                                viewModel.selectRequest(item.id)
                                                if (showTabs) {
                                                    // When a detail screen is already on top, it is
                                                    // replaced rather than pushed onto. That keeps at
                                                    // most one detail screen and stops repeated taps
                                                    // from piling them up, while this list screen stays
                                                    // below it. Without tabs, tapping only records the
                                                    // selection.
                                                    if (lastItem is TelemedicinePendingReportRequestDetailScreen)
                                                        replace(
                                                            TelemedicinePendingReportRequestDetailScreen(
                                                                item.id
                                                            )
                                                        )
                                                    else push(
                                                        TelemedicinePendingReportRequestDetailScreen(
                                                            item.id
                                                        )
                                                    )
                                                }
                                            }
                                        },
                                        leadingContent = {
                                            Icon(
                                                imageVector = Icons.Default.Person,
                                                contentDescription = null
                                            )
                                        },
                                        supportingContent = {
                                            Column(
                                                verticalArrangement = Arrangement.spacedBy(3.dp)
                                            ) {
                                                // Formats the send time with the second argument
                                                // false, unlike the other getDateAtTime calls here,
                                                // which pass only the date.
                                                Text(
                                                    text = stringsRepository.getDateAtTime(
                                                        item.sendAt,
                                                        false
                                                    ),
                                                    color = secondaryContentColor
                                                )
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.spacedBy(
                                                        8.dp
                                                    )
                                                ) {
                                                    // Passes the age in days with a single range, 0 to
                                                    // 15 days, paired with one color, plus a different
                                                    // default color. The color handed back to the lambda
                                                    // tints the timelapse icon.
                                                    ValueInRange(
                                                        value = item.daysSinceCreation,
                                                        ranges = 0f..15f to Color(0xFFEAB308),
                                                        default = Color(0xFFEF4444)
                                                    ) { color ->
                                                        Icon(
                                                            imageVector = Icons.Outlined.Timelapse,
                                                            contentDescription = "Inviata da ${item.daysSinceCreation} giorni",
                                                            tint = color
                                                        )
                                                    }
                                                    // Repeats the icon's content description as visible
                                                    // text, so the age appears both as the tint and as a
                                                    // number.
                                                    Text(
                                                        text = "Inviata da ${item.daysSinceCreation} giorni",
                                                        color = secondaryContentColor,
                                                        textAlign = TextAlign.End
                                                    )
                                                }
                                            }
                                        },
                                        colors = ListItemDefaults.colors(
                                            containerColor = background,
                                            leadingIconColor = Color.Gray
                                        )
                                    )
                                }
                                // Adds a trailing item whose height comes from the bottom value of
                                // originalWindowInsets. The last request row is therefore not the
                                // end of the scrollable content.
                                item {
                                    Spacer(
                                        modifier = Modifier.height(originalWindowInsets.getBottom(
                                            LocalDensity.current).dp
                                        )
                                            .fillMaxWidth()
                                    )
                                }
                            }
                        }

                        is FilteredListAdapter.ListStatus.Error -> {
                            // The error layout fills the remaining space like the other states.
                            Row(
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.weight(1f)
                                    .fillMaxWidth()
                            ) {
                                // The error's own display supplies the retry action, which calls
                                // refreshList directly without touching navigation.
                                listState.status.ErrorDisplay { viewModel.refreshList() }
                            }
                        }

                        FilteredListAdapter.ListStatus.Loading ->
                            Row(
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.weight(1f)
                                    .fillMaxWidth()
                            ) {
                                // Shown for the whole Loading status. No partial list is kept on
                                // screen meanwhile.
                                SpinnerComponent()
                            }
                    }
                }
            }
        }
    }
}
