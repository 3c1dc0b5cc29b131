/*
 * Shows a searchable, filterable and sortable list of records and opens a record's profile screen
 * when a row is tapped. List data, filters, sort choice and selection all come from flows on the
 * view model injected through Koin, and the screen collects them as Compose state. Text typed in
 * the top bar becomes a Query filter, and the side panel edits the other filters and the sort
 * order. The list area switches between loading, empty, error and success views on the status
 * type. The selected record is recomputed from whichever screen sits on top of the navigator
 * stack.
 */
package vet.inpulse.app.registration.screens.records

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
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_searching_exams
import zalnenex.app.generated.resources.no_exams_found
import zalnenex.app.generated.resources.search_exams
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import vet.inpulse.app.registration.screens.records.anesthetic.AnestheticRecordProfileScreen
import vet.inpulse.app.registration.screens.records.ecg.EcgRecordProfileScreen
import vet.inpulse.app.registration.screens.records.nibp.NibpRecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.viewModels.records.RecordListViewModel
import vet.inpulse.app.registration.viewModels.records.RecordSorter
import vet.inpulse.app.registration.viewModels.records.RecordSorterOrder
import vet.inpulse.app.registration.views.records.RecordFiltersView
import vet.inpulse.app.registration.views.records.RecordListView
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.sync.SyncStarter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.core.models.model.RecordType

/**
 * Keeps no fields of its own, so everything shown is rebuilt from the view model and the injected
 * services on each composition.
 */
class RecordListScreen : Screen, KoinComponent {
    @Composable
    override fun Content() {
        val viewModel: RecordListViewModel = koinInject()
        val syncStarter: SyncStarter = koinInject()
        val acquisitionService: AcquisitionService = koinInject()

        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val listStatus by viewModel.listStatus.collectAsState()
        val filters by viewModel.filter.collectAsState()
        val selectedItemId by viewModel.selectedItemId.collectAsState()
        val showFilterAndOrder by viewModel.showFilterAndOrder.collectAsState()
        val selectedSorter by viewModel.selectedSorter.collectAsState()
        val selectedOrder by viewModel.selectedOrder.collectAsState()
        val availableSpecies by viewModel.availableSpecies.collectAsState()
        val availableBreeds by viewModel.availableBreeds.collectAsState()
        // Turns the running acquisitions into a lookup keyed by record id, so rows for records A
        // and B both map to true and other records have no entry; duplicate ids collapse to one
        // key, and the map is empty until the flow first emits. The remember key keeps the mapped
        // flow from being rebuilt on every recomposition.
        val isInAcquisition by remember(acquisitionService) {
            acquisitionService.currentAcquisitions.map { refs -> refs.associate { it.recordId to true } }
        }.collectAsState(emptyMap())

        // Clears the whole navigation stack, then pushes a profile screen chosen by record type,
        // so only one profile is ever stacked; a type other than the three handled throws through
        // error().
        fun openRecordProfile(id: Uuid, recordType: RecordType) {
            // Tapping the record that is already selected does nothing, so the stack is not torn
            // down and rebuilt for the same profile.
            if (selectedItemId == id) return
            navigator.popAll()
            val screen: RecordProfileScreen = when (recordType) {
                RecordType.ANESTHETIC_RECORD -> AnestheticRecordProfileScreen(id, null, id)
                RecordType.NIBP_RECORD -> NibpRecordProfileScreen(id, null, id)
                RecordType.ECG_RECORD -> EcgRecordProfileScreen(id, null, id)
                else -> error("Failed to open RecordProfileScreen. Unknown record type")
            }
            // The push is scheduled through onNextFrame instead of being run directly after
            // popAll.
            scope.onNextFrame {
                navigator.push(screen)
            }
        }

        // Keeps the selected record in sync with the screen on top of the navigation stack
        LaunchedEffect(navigator.items) {
            // The safe cast yields null when the stack is empty or the top screen is not a record
            // profile, which clears the row highlight; the effect reruns whenever the stack's
            // items change.
            val recordProfile = navigator.lastItemOrNull as? RecordProfileScreen
            viewModel.selectedItemId.value = recordProfile?.recordId
        }
        val topBarState = LocalTopBarState.currentOrThrow

        // The top bar shows no title while this screen is shown.
        topBarState.properties(title = "")

        // Reads the text of the first Query filter, or an empty string when there is none; for
        // filters {Query("rex"), a species filter} it yields "rex", and it recomputes whenever the
        // collected filter set changes.
        val filterQuery = remember {
            derivedStateOf { filters.filterIsInstance<RecordFilter.Query>().firstOrNull()?.query ?: "" }
        }
        // Shared by the search field and the effect at the bottom of the animated content, which
        // moves focus back to the field.
        val topBarFocusRequester = remember { FocusRequester() }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each edit replaces any existing Query filter and keeps the rest, so with
            // {Query("re"), X}, typing "rex" sends {X, Query("rex")}; clearing the text still
            // sends a Query with empty text rather than dropping it.
            ListTopBar(
                text = filterQuery.value,
                placeHolder = stringResource(Res.string.search_exams),
                openSupportPanel = showFilterAndOrder,
                focusRequester = topBarFocusRequester,
                onTextChanged = {
                    val other = filters.filter { it !is RecordFilter.Query }
                    val newFilter = other.toSet() + RecordFilter.Query(it)
                    viewModel.changeFilter(newFilter)
                },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            viewModel.changeShowFilterAndOrder(!showFilterAndOrder)
                        }
                    ) {
                        // The panel's open state is held in the view model, and the button sends
                        // it the inverse of the last collected value.
                        Icon(
                            imageVector = Icons.Default.FilterList,
                            contentDescription = "Filter"
                        )
                    }
                },
                supportPanel = {
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Gets the full filter set, Query included, and passes any change straight
                        // to changeFilter, so the text filter survives edits made here.
                        RecordFiltersView(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            filters = filters,
                            getTypeName = viewModel::getRecordTypeName,
                            availableSpecies = availableSpecies,
                            availableBreeds = availableBreeds,
                            onFiltersChanged = viewModel::changeFilter,
                        )
                        // Each callback pairs the newly chosen value with the other half taken
                        // from the last collected state, so sortBy gets the new combination even
                        // though the collected state for the changed half has not been updated
                        // yet.
                        SorterAndOrderView(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            sorterList = RecordSorter.entries,
                            selectedSorter = selectedSorter,
                            selectedOrder = selectedOrder,
                            getSorterText = { sorter -> stringResource(sorter.title) },
                            onSorterChanged = {
                                viewModel.changeSelectedSorter(it)
                                viewModel.sortBy(RecordSorterOrder(it, selectedOrder))
                            },
                            onOrderChanged = {
                                viewModel.changeSelectedOrder(it)
                                viewModel.sortBy(RecordSorterOrder(selectedSorter, it))
                            },
                        )
                    }
                }
            )

            // Derived so that the animation target changes only when the status type changes; a
            // new item list within SUCCESS re-renders the list without another fade.
            val listStatusType by remember { derivedStateOf { listStatus.type } }

            AnimatedContent(
                targetState = listStatusType,
                transitionSpec = { fadeIn() togetherWith fadeOut() }
            ) { status ->
                when (status) {
                    FilteredListAdapter.ListStatus.Type.LOADING -> {
                        SimpleLoadingView(modifier = Modifier.weight(1f).fillMaxWidth())
                    }

                    FilteredListAdapter.ListStatus.Type.EMPTY -> {
                        SimpleMessageView(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            message = stringResource(Res.string.no_exams_found)
                        )
                    }

                    FilteredListAdapter.ListStatus.Type.ERROR -> {
                        SimpleMessageView(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            message = stringResource(Res.string.error_searching_exams)
                        )
                    }

                    // The full listStatus is cast for its items, and if it is not a Success
                    // instance despite the type, nothing is drawn.
                    FilteredListAdapter.ListStatus.Type.SUCCESS -> (listStatus as? FilteredListAdapter.ListStatus.Success)?.let { listStatusData ->
                        RecordListView(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            records = listStatusData.itemList,
                            isInAcquisition = isInAcquisition,
                            selectedRecordId = selectedItemId,
                            keyword = filterQuery.value,
                            getTypeName = viewModel::getRecordTypeName,
                            getSyncStatus = { record ->
                                syncStarter.observeDownload(record.recordId)
                                    .map { download -> download.toDataSyncStatus() }
                            },
                            onClick = { openRecordProfile(it.recordId, it.recordType) },
                        )
                    }
                }

                // Keyed on the status, so every switch between loading, empty, error and success,
                // including the first one, requests focus for the search field again.
                LaunchedEffect(status) {
                    topBarFocusRequester.requestFocus()
                }
            }
        }

    }
}

/**
 * Sync status shown on a record row from its data download progress; a record with no running
 * download has an unknown status.
 */
private fun SyncDownloadProgress.toDataSyncStatus(): DataSyncStatus = when (this) {
    is SyncDownloadProgress.Idle -> DataSyncStatus.Unknown
    is SyncDownloadProgress.Preparing -> DataSyncStatus.InProgress(0f)
    is SyncDownloadProgress.Downloading -> DataSyncStatus.InProgress(value.coerceAtLeast(0f))
    is SyncDownloadProgress.Completed, is SyncDownloadProgress.AlreadyDownloaded -> DataSyncStatus.FullySync
    is SyncDownloadProgress.Error -> DataSyncStatus.NotFinished
}
