/*
 * Keeps the screen state for the list of pending telemedicine report requests. Request DTOs from
 * the injected service are mapped into list items, with null entries dropped, and fed to a
 * filtered list adapter. The adapter keeps an item only if it passes the query, lock-status and
 * center checks, then orders items by request date. A set of state flows holds the filter panel's
 * visibility and the chosen sort, and refreshing asks the service to reload. The new list then
 * reaches the adapter through the service's flow.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.telemedicine.data.TelemedicineBlockFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.telemedicineCenter.getTelemedicineLogModule
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.app.telemedicineCenter.data.getPatientName
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized

/**
 * Uuid keys identify items, a filter set and a sorter order drive the adapter, and Unit fills the
 * base class's last type slot.
 */
@OptIn(ExperimentalUuidApi::class)
class TelemedicinePendingReportRequestsListViewModel :
    BaseListViewModel<
            Uuid,
            RemoteReportRequestItem.Pending,
            Set<TelemedicineFilter>,
            TelemedicineSorterOrder,
            Unit,
            >(),
    KoinComponent {
    /**
     * The source of the pending requests, the center list, the refresh state and the refresh call.
     */
    private val service: TelemedicineService by inject()
    /**
     * Passed with staticData to resolve each patient's species and breed during mapping.
     */
    private val stringsRepository: StringsRepository by inject()
    private val staticData: StaticDataDBConnector by inject()

    private val logger: LoggerInterface = getTelemedicineLogModule().getLogger(this::class)

    /**
     * Only stores whether the filter and order panel is open; it has no effect on filtering.
     */
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()
    /**
     * Starts as DESCENDING, and its initial value seeds the adapter's initialOrder below.
     */
    private val _selectedOrder = MutableStateFlow(SorterOrder.DESCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()
    private val _selectedSorter = MutableStateFlow(TelemedicineSorter.REQUEST_DATE)
    val selectedSorter = _selectedSorter.asStateFlow()

    /**
     * Passed straight through from the service, so refresh progress is shared with whatever else
     * reads the service.
     */
    val isRefreshing = service.isRefreshingPendingReportRequests
    val lastRefreshDate = service.refreshDatePendingReportRequests

    // Center id that stands for "all centers" in the center filter
    @OptIn(ExperimentalUuidApi::class)
    private val telemedicineCenterAllId = Uuid.random()
    /**
     * Drops null centers, and starts collecting at once with an empty list until the service
     * emits.
     */
    val telemedicineCenters =
        service.telemedicineCenters.map { it.filterNotNull() }
            .stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Items come from the service flow, and each non-null DTO is converted by the suspend mapper
     * at the end of this class. The initial filters hold one empty Query, so the query check runs
     * from the start. The comparator sorts ascending by requestDate and reverses the result for
     * DESCENDING, which puts the latest requestDate first by default.
     */
    override val adapter =
        FilteredListAdapter<
                RemoteReportRequestItem.Pending,
                Set<TelemedicineFilter>,
                TelemedicineSorterOrder,
                Unit>(
            screenModelScope,
            initialFilters = setOf(TelemedicineFilter.Query("")),
            initialOrder = TelemedicineSorterOrder(_selectedSorter.value, _selectedOrder.value),
            itemsSource = {
                service.pendingReportRequests.map { requests ->
                    requests.mapNotNull { request -> request?.toPendingReportRequestItem() }
                }
            },
            predicate = { filters, item ->
                var filterByQuery = filters
                    .filterIsInstance<TelemedicineFilter.Query>()
                    .isEmpty()
                var filterByBlocked = filters
                    .filterIsInstance<TelemedicineFilter.Blocked>()
                    .isEmpty()
                var filterByTelemedicineCenter = filters
                    .filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>()
                    .isEmpty()

                filters.forEach { filter ->
                    when (filter) {
                        is TelemedicineFilter.Blocked -> {
                            // Each check starts true when the set has no filter of its kind. A
                            // filter of that kind overwrites the flag, so if a kind appears more
                            // than once, the last one in iteration order decides. For example, a
                            // Blocked filter set to UNBLOCKED rejects a locked item whatever the
                            // query says.
                            filterByBlocked = when (filter.blockStatus) {
                                TelemedicineBlockFilter.ALL -> true
                                TelemedicineBlockFilter.BLOCKED -> item.isLocked
                                TelemedicineBlockFilter.UNBLOCKED -> !item.isLocked
                            }
                        }

                        is TelemedicineFilter.ByTelemedicineCenter -> {
                            // Passes when the center is null, when it is the all-centers id, or
                            // when it matches the item's center. The all-centers id is random, so
                            // only a filter built from this exact value matches it.
                            filterByTelemedicineCenter = when (filter.telemedicineCenter?.id) {
                                telemedicineCenterAllId -> true
                                item.telemedicineCenterId -> true
                                null -> true
                                else -> false
                            }
                        }

                        is TelemedicineFilter.Query -> {
                            // Matches on the center name, the patient name or the breed name. A
                            // null patient name or breed counts as no match for that field.
                            filterByQuery = item.telemedicineCenterName.containsNormalized(filter.query) ||
                                    item.patientName?.containsNormalized(filter.query) ?: false ||
                                    item.patientBreed?.name?.containsNormalized(filter.query) ?: false
                        }

                        is TelemedicineFilter.Canceled ->
                            throw IllegalStateException("Not applicable for this list")
                    }
                }

                filterByQuery && filterByBlocked && filterByTelemedicineCenter
            },
            comparator = { sorterOrder, items ->
                val sorted = items.sortedBy { it.requestDate }
                if (sorterOrder.order == SorterOrder.DESCENDING) sorted.reversed() else sorted
            }
        )

    /**
     * Toggles only the panel flag, and no filters change.
     */
    fun showFilter(show: Boolean) {
        _showFilterAndOrder.update { show }
    }

    // region Handle Filter & Order
    fun changeSelectedOrder(order: SorterOrder) {
        // Updates only the exposed order flow.
        _selectedOrder.update { order }
    }

    fun changeSelectedSorter(sorter: TelemedicineSorter) {
        _selectedSorter.update { sorter }
    }

    // endregion

    // region Refresh
    fun refreshList() {
        // Runs in screenModelScope, so the call is cancelled along with the screen model. The
        // displayed list changes only through the service's flow, not through this result.
        screenModelScope.launch {
            val result = service.refreshPendingReportsRequests()
            result.onSuccess {
                logger.d { "Pending report requests refreshed successfully." }
            }
            // A failure is logged and not rethrown, so the screen keeps its previous list.
            result.onFailure {
                logger.e(it) { "Failed to refresh pending report requests." }
            }
        }
    }

    // endregion

    // region Mapping
    private suspend fun IncloudTelemedicineReportRequestDTO.toPendingReportRequestItem() =
        RemoteReportRequestItem.Pending(
            id = id,
            telemedicineCenterId = telemedicineCenterId,
            telemedicineCenterName = telemedicineCenterName,
            telemedicineCenterImageUrl = telemedicineCenterImageUrl,
            patientName = ecgRecordInfo.getPatientName(),
            patientSpecies = ecgRecordInfo.getPatientSpeciesOrNull(
                stringsRepository = stringsRepository,
                staticData = staticData
            ),
            patientBreed = ecgRecordInfo.getPatientBreedOrNull(
                stringsRepository = stringsRepository,
                staticData = staticData
            ),
            requestDate = requestDate,
            isLocked = isLocked,
            dueDate = dueDate,
            urgent = urgent
        )

    // endregion
}
