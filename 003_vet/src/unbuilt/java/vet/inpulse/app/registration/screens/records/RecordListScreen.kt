/*
 * Shows a searchable, filterable and sortable list of records, and opens the matching profile
 * screen when a record is tapped. Content gets a view model, sync starter, settings and
 * acquisition service from Koin, collects the view model's state flows, and feeds them into a top
 * bar with search, filter and sorter controls and into a body that changes with the list status.
 * User input goes back through view model calls such as changeFilter, toggleFilter and sortBy, and
 * the flows they update drive recomposition. A tap goes through openRecordProfile, which clears
 * the navigator stack and then pushes the profile screen for that record type.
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
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_searching_exams
import zalnenex.app.generated.resources.no_exams_found
import zalnenex.app.generated.resources.search_exams

import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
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
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.app.shared.views.SorterAndOrderView
import vet.inpulse.core.models.model.RecordItemDetailsStatus
import vet.inpulse.core.models.model.RecordType

class RecordListScreen : Screen, KoinComponent {
	@Composable
	override fun Content() {
		val viewModel = koinInject<RecordListViewModel>()
		val syncStarter = koinInject<SyncStarter>()
		val settings = koinInject<InpulseSettings>()
		val acquisitionService = koinInject<AcquisitionService>()
		val navigator = LocalNavigator.currentOrThrow
		val coroutineScope = rememberCoroutineScope()

		val listStatus by viewModel.listStatus.collectAsState()
		val filters by viewModel.filter.collectAsState()
		val selectedItemId by viewModel.selectedItemId.collectAsState()
		val showFilterAndOrder by viewModel.showFilterAndOrder.collectAsState()
		val selectedSorter by viewModel.selectedSorter.collectAsState()
		val selectedOrder by viewModel.selectedOrder.collectAsState()
		// Maps each current acquisition's record id to true so the list can look up whether a
		// record is being acquired; duplicate record ids collapse into one key, and the map is
		// empty until the first emission.
		val acquisitionIdList by acquisitionService.currentAcquisitions
			.map { acquisitions -> acquisitions.associate { it.identifiers.recordId to true } }
			.collectAsState(emptyMap())

		//region Automatic screen update
		LaunchedEffect(navigator.items) {
			// The effect restarts each time navigator.items changes, which cancels the previous
			// run of recordListEffect before a new one starts.
			recordListEffect(navigator, viewModel)
		}
		//endregion

		val topbarState = LocalTopBarState.currentOrThrow
		// Runs during composition, so it is called again on every recomposition of Content.
		topbarState.properties("", true)
		val currentFilter by remember {
			// Takes the text of the first Query filter and falls back to an empty query when there
			// is none; filters is read through its State inside derivedStateOf, so the value
			// follows changes to the filter set even though remember has no key.
			derivedStateOf { filters.firstOrNull { it is RecordFilter.Query }?.let { it as? RecordFilter.Query }?.query ?: "" }
		}
		// A single FocusRequester kept across recompositions and shared by ListTopBar and the
		// focus request under the list body.
		val topbarFocus = remember { FocusRequester() }

		Column(
			modifier = Modifier.fillMaxSize(),
			verticalArrangement = Arrangement.spacedBy(8.dp),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			ListTopBar(
				searchQueryValue = currentFilter,
				searchPlaceholder = stringResource(Res.string.search_exams),
				showFilterAndOrder = showFilterAndOrder,
				focusRequester = topbarFocus,
				onSearchQueryChange = remember(filters, viewModel) {
					{ newQuery ->
						val filterOld = filters.filterNot { it is RecordFilter.Query }.toSet()
						// Drops any existing Query filters before adding the new one, so the set
						// holds at most one query. For example, {Query("a"), X} with new text "ab"
						// becomes {X, Query("ab")}. The lambda is keyed on filters so it never
						// rebuilds from a stale set.
						val filterNew = filterOld + RecordFilter.Query(newQuery)
						viewModel.changeFilter(filterNew)
					}
				},
				customSearchIconButton = {
					IconButton(
						onClick = remember(viewModel, showFilterAndOrder) {
							{
								// Keyed on showFilterAndOrder, so the negation always uses the
								// current visibility and not a captured old value.
								viewModel.changeShowFilterAndOrder(!showFilterAndOrder)
							}
						}
					) {
						recordListIcon()
					}
				},
				searchAndSorterOrderAndFilter = {
					Column {
						RecordFiltersView(
							modifier = Modifier
								.fillMaxWidth()
								.padding(horizontal = 16.dp),
							value = filters,
							onFilterToggle = remember(viewModel) {
								{ filter ->
									viewModel.toggleFilter(filter)
								}
							},
							onRemoveFilter = remember(viewModel) {
								{
									viewModel.removeFilter(it)
								}
							}
						)

						SorterAndOrderView(
							Modifier
								.fillMaxWidth()
								.padding(horizontal = 16.dp),
							RecordSorter.entries,
							selectedSorter,
							selectedOrder,
							{ stringResource(it.title) },
							remember(viewModel, selectedOrder) {
								{ sorter ->
									viewModel.changeSelectedSorter(sorter)
									// Stores the new sorter and sorts with the current order; the
									// lambda is rebuilt when selectedOrder changes, so a new
									// sorter is never paired with a stale order.
									viewModel.sortBy(RecordSorterOrder(sorter, selectedOrder))
								}
							},
							remember(viewModel, selectedSorter) {
								{ order ->
									viewModel.changeSelectedOrder(order)
									// Mirrors the sorter callback: it is rebuilt when
									// selectedSorter changes, so the new order is applied with the
									// sorter currently selected.
									viewModel.sortBy(RecordSorterOrder(selectedSorter, order))
								}
							}
						)
					}
				}
			)

			// Fades between list states; Loading and UnInitialized share the loading view, while
			// Empty and Error show different messages.
			AnimatedContent(
				targetState = listStatus,
				transitionSpec = { fadeIn() togetherWith fadeOut() },
			) { state ->
				when (state) {
					is FilteredListAdapter.ListStatus.Loading,
					FilteredListAdapter.ListStatus.UnInitialized -> SimpleLoadingView(
						Modifier
							.fillMaxWidth()
							.weight(1f)
					)

					is FilteredListAdapter.ListStatus.Empty ->
						SimpleMessageView(
							Modifier
								.fillMaxWidth()
								.weight(1f),
							message = stringResource(Res.string.no_exams_found)
						)

					is FilteredListAdapter.ListStatus.Error ->
						SimpleMessageView(
							Modifier
								.fillMaxWidth()
								.weight(1f),
							message = stringResource(Res.string.error_searching_exams)
						)

					is FilteredListAdapter.ListStatus.Success ->
						RecordListView(
							modifier = Modifier
								.fillMaxWidth()
								.weight(1f),
							recordList = state.itemList,
							acquisitionIdList = acquisitionIdList,
							selectedItemId = selectedItemId,
							searchQueryValue = currentFilter,
							getItemId = remember(viewModel) { { viewModel.getItemId(it) } },
							isAnimated = remember(syncStarter, settings) {
								{
									// Animates a record while it downloads, or when
									// alwaysDownloadDetails is on and its details are not
									// DOWNLOADED. For example, a record that is not downloading,
									// with the setting on and its details not downloaded, gives
									// true; the same record with the setting off gives false.
									// Upstream work runs on AppDispatchers.io.
									syncStarter
										.observeDownload(it.recordId)
										.map { downloading ->
											downloading || (settings.alwaysDownloadDetails && it.detailsStatus != RecordItemDetailsStatus.DOWNLOADED)
										}
										.flowOn(AppDispatchers.io)
								}
							},
							onClick = remember(selectedItemId, navigator, coroutineScope) {
								{ record ->
									openRecordProfile(
										navigator,
										coroutineScope,
										selectedItemId,
										record.recordId,
										record.recordType
									)
								}
							}
						)
				}

				// request focus on screen change
				LaunchedEffect(state) {
					// Lives inside the AnimatedContent lambda and is keyed on state, so the top
					// bar asks for focus again each time the list status changes.
					requestTopBarFocus(topbarFocus)
				}
			}
		}
	}

	/**
	 * Replaces the navigation stack with the profile screen for the tapped record; the record id
	 * is passed both as the profile id and as scrollToId.
	 */
	private fun openRecordProfile(
		navigator: Navigator,
		coroutineScope: CoroutineScope,
		selectedItemId: Uuid?,
		recordId: Uuid,
		recordType: RecordType,
	) {
		// Tapping the record that is already selected does nothing, so the stack is neither
		// cleared nor pushed again.
		if (selectedItemId == recordId) return
		navigator.popAll()
		// Only anesthetic, NIBP and ECG records map to a screen; any other type throws
		// IllegalStateException through error().
		val nextScreen = when (recordType) {
			RecordType.ANESTHETIC_RECORD -> AnestheticRecordProfileScreen(
				recordId,
				null,
				scrollToId = recordId
			)

			RecordType.NIBP_RECORD -> NibpRecordProfileScreen(recordId, null, scrollToId = recordId)
			RecordType.ECG_RECORD -> EcgRecordProfileScreen(recordId, null, scrollToId = recordId)
			else -> error("Failed to open RecordProfileScreen. Unknown record type")
		}

		// The push is handed to onNextFrame on the screen's remembered coroutine scope instead of
		// running right after popAll.
		coroutineScope.onNextFrame {
			navigator.push(nextScreen)
		}
	}
}
