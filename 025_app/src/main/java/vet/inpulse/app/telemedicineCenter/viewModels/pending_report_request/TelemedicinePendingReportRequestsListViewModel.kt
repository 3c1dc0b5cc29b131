/*
 * Screen model behind the list of pending telemedicine report requests. It turns each pending
 * request from the service into a `RemoteReportRequestItem.Pending`, resolving species and breed
 * along the way, and hands the items to a `FilteredListAdapter`. The adapter filters them against
 * a set of `TelemedicineFilter` values and sorts them by due date or request date. Further flows
 * built from the adapter's items and filters feed the filter pickers: centers with a leading "all"
 * entry, the species seen in the list, and breeds narrowed by the chosen species. Refreshes run
 * through a `ListRefreshRetrier` that logs each outcome and exposes a retry state, while the
 * refreshing flag and the last refresh date come straight from the service.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import org.koin.core.component.inject
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.telemedicine.data.TelemedicineBlockFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorterOrder
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.telemedicineCenter.data.ListRefreshRetrier
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.data.RetryState
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.app.telemedicineCenter.data.patientName
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.containsNormalized

class TelemedicinePendingReportRequestsListViewModel :
    BaseListViewModel<Uuid, RemoteReportRequestItem.Pending, Set<TelemedicineFilter>, TelemedicineSorterOrder, Unit>() {

    private val service: TelemedicineService by inject()
    private val stringsRepository: StringsRepository by inject()
    private val staticData: StaticDataDBConnector by inject()

    private val logger = telemedicineLogModule.getLogger(this::class)

    /**
     * Only controls whether the filter and order panel is shown; filtering itself does not read
     * it.
     */
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()

    /**
     * Read once, when the adapter is built, as half of its default sorter.
     */
    private val _selectedOrder = MutableStateFlow(SorterOrder.ASCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()

    private val _selectedSorter = MutableStateFlow(TelemedicineSorter.DUE_TIME)
    val selectedSorter = _selectedSorter.asStateFlow()

    /**
     * Both flows are the service's own, passed through unchanged.
     */
    val isRefreshing: StateFlow<Boolean> = service.isRefreshingPendingReportRequests
    val lastRefreshDate: StateFlow<Long?> = service.refreshDatePendingReportRequests

    /**
     * Silent failures are logged at debug level, and failed attempts are logged as errors with
     * their attempt number, so the logs show how far a retry got.
     */
    private val refresher = ListRefreshRetrier(
        scope = screenModelScope,
        onSilentFailure = { ex ->
            logger.d { "Silent auto-refresh failed; not entering retry loop: ${ex.message}" }
        },
        onAttemptFailure = { attempt, ex ->
            logger.e(ex) { "Failed to refresh pending report requests (attempt $attempt). Retrying…" }
        },
        onSuccess = { attempt ->
            logger.d { "Pending report requests refreshed successfully (attempt $attempt)." }
        }
    )
    val retryState: StateFlow<RetryState> = refresher.retryState

    // Id of the synthetic entry that stands for "all telemedicine centers" in the filter
    internal val telemedicineCenterAllId = Uuid.random()

    val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>> =
        service.telemedicineCenters
            .map { centers ->
                buildList {
                    // The placeholder comes first and carries `telemedicineCenterAllId`, so
                    // choosing it in a center filter lets every item through, as the
                    // `ByTelemedicineCenter` branch below shows.
                    add(
                        IncloudTelemedicineCenterDTO(
                            id = telemedicineCenterAllId,
                            name = "",
                            imageUrl = null,
                            hasPremiumPrivileges = false,
                        )
                    )
                    addAll(centers)
                }
            }
            .stateIn(
                scope = screenModelScope,
                started = SharingStarted.Eagerly,
                initialValue = emptyList()
            )

    /**
     * The loader ignores both of its arguments and re-maps the whole list on every emission of the
     * service's pending requests.
     */
    override val adapter: FilteredListAdapter<RemoteReportRequestItem.Pending, Set<TelemedicineFilter>, TelemedicineSorterOrder, Unit> =
        FilteredListAdapter(
            scope = screenModelScope,
            defaultFilter = setOf(TelemedicineFilter.Query("")),
            defaultSorter = TelemedicineSorterOrder(selectedSorter.value, selectedOrder.value),
            itemLoader = { _, _ ->
                service.pendingReportRequests
                    .map { pendingReportRequests ->
                        pendingReportRequests.map {
                            // Suspends because species and breed are resolved against the strings
                            // repository and the static data.
                            toPendingReportRequestItem(it)
                        }
                    }
            },
            itemFilter = { filter, item ->
                var filterByQuery = filter.filterIsInstance<TelemedicineFilter.Query>().isEmpty()
                var filterByBlocked = filter.filterIsInstance<TelemedicineFilter.Blocked>().isEmpty()
                var filterBySpecies = filter.filterIsInstance<TelemedicineFilter.BySpecies>().isEmpty()
                var filterByBreed = filter.filterIsInstance<TelemedicineFilter.ByBreed>().isEmpty()
                var filterByTelemedicineCenter =
                    filter.filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>().isEmpty()

                filter.forEach { filter ->
                    when (filter) {
                        is TelemedicineFilter.Query -> {
                            // Each flag above starts true only when the set holds no filter of its
                            // kind. A kind can therefore reject an item only if it is present and
                            // unmatched, and the result is the conjunction of all the flags. If
                            // two filters of one kind are present, the last one visited decides.
                            val telemedicineNameMatch =
                                item.telemedicineCenterName.containsNormalized(filter.query)

                            // A null patient name counts as no match, because the null-safe chain
                            // yields null and `== true` turns that into false.
                            val patientNameMatch = item.patientName?.let {
                                filter.query.let { query ->
                                    it.containsNormalized(query)
                                }
                            } == true

                            // Uses the display name whether the breed comes from the database or
                            // is custom; an item with no breed never matches here.
                            val patientBreedMatch = item.patientBreed?.name?.let {
                                filter.query.let { query ->
                                    it.containsNormalized(query)
                                }
                            } == true

                            // The query passes if it is found in the center name, the patient name
                            // or the breed name.
                            filterByQuery = telemedicineNameMatch || patientNameMatch || patientBreedMatch
                        }

                        is TelemedicineFilter.Blocked -> {
                            // `ALL` ignores the lock state; the other two values keep only locked
                            // or only unlocked items.
                            filterByBlocked = when (filter.blockStatus) {
                                TelemedicineBlockFilter.ALL -> true
                                TelemedicineBlockFilter.BLOCKED -> item.isLocked
                                TelemedicineBlockFilter.UNBLOCKED -> !item.isLocked
                            }
                        }

                        is TelemedicineFilter.ByTelemedicineCenter -> {
                            // A null center or the synthetic "all" id both let every item pass;
                            // any other id must equal the item's center id.
                            val filterTelemedicineCenter = filter.telemedicineCenter?.id
                            filterByTelemedicineCenter =
                                if (filterTelemedicineCenter != telemedicineCenterAllId && filterTelemedicineCenter != null) {
                                    item.telemedicineCenterId == filterTelemedicineCenter
                                } else {
                                    true
                                }
                        }

                        is TelemedicineFilter.BySpecies -> {
                            val filterSpecies = filter.species
                            // Database species are compared by id and custom species by name. An
                            // item of the other variant gives null on the left side of the
                            // comparison.
                            filterBySpecies = when (filterSpecies) {
                                is PatientSpecies.FromDb -> (item.patientSpecies as? PatientSpecies.FromDb)?.speciesId == filterSpecies.speciesId
                                is PatientSpecies.Custom -> (item.patientSpecies as? PatientSpecies.Custom)?.name == filterSpecies.name
                                // A null species in the filter means "any species".
                                null -> true
                            }
                        }

                        is TelemedicineFilter.ByBreed -> {
                            val filterBreed = filter.breed
                            // Follows the same rule as species: database breeds match by id,
                            // custom breeds match by name, and null matches all.
                            filterByBreed = when (filterBreed) {
                                is PatientBreed.FromDb -> (item.patientBreed as? PatientBreed.FromDb)?.breedId == filterBreed.breedId
                                is PatientBreed.Custom -> (item.patientBreed as? PatientBreed.Custom)?.name == filterBreed.name
                                null -> true
                            }
                        }

                        is TelemedicineFilter.Canceled,
                        is TelemedicineFilter.Favorite,
                        is TelemedicineFilter.Period -> throw IllegalStateException("Not applicable for this list")
                    }
                }
                filterByQuery && filterByBlocked && filterByBreed && filterBySpecies && filterByTelemedicineCenter
            },
            itemSorter = { sorterOrder, items ->
                val sorted = when (sorterOrder.sorter) {
                    // `DUE_TIME` sorts by due date and every other sorter falls back to the
                    // request date. Descending order reverses the stable ascending result, so
                    // items with equal keys also swap order.
                    TelemedicineSorter.DUE_TIME -> items.sortedBy { it.dueDate }
                    else -> items.sortedBy { it.requestDate }
                }
                if (sorterOrder.order == SorterOrder.ASCENDING) sorted else sorted.reversed()
            }
        )

    /**
     * Built from all items, not only the filtered ones, so the choices stay the same while filters
     * change.
     */
    val availableSpecies =
        adapter.allItems
            .map { items ->
                buildList {
                    // The leading null is the "any species" choice; the entries after it are
                    // distinct by equality.
                    add(null)
                    addAll(
                        items.filter { it.patientSpecies != null }
                            .map { it.patientSpecies }
                            .distinct()
                    )
                }
            }.stateIn(
                scope = screenModelScope,
                started = SharingStarted.Eagerly,
                initialValue = listOf(null)
            )

    /**
     * Recomputed whenever either the items or the filter set changes, so the breed choices follow
     * the species filter.
     */
    val availableBreeds =
        combine(adapter.allItems, adapter.filter) { items, filters ->
            val species = filters.filterIsInstance<TelemedicineFilter.BySpecies>().distinctBy(TelemedicineFilter.BySpecies::species)

            // With no species filter, only the "any breed" choice is offered.
            if (species.isNotEmpty()) {
                // A species filter holding null stands for all species, so breeds from every item
                // with a known species are offered.
                val speciesAll = species.any { it.species == null }

                buildList<PatientBreed?> {
                    add(null)
                    addAll(
                        items.filter { it.patientSpecies != null }
                            .filter { it.patientBreed != null }
                            .filter {
                                // Compares whole species values for equality, unlike the item
                                // filter, which compares only by id or name.
                                speciesAll || species.any { speciesFilter ->
                                    speciesFilter.species == it.patientSpecies
                                }
                            }
                            .map { it.patientBreed }
                            .distinct()
                    )
                }
            } else {
                // The same lone null as the initial value, meaning "any breed".
                listOf(null)
            }
        }.stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = listOf(null)
        )

    fun showFilter(show: Boolean) {
        _showFilterAndOrder.update { show }
    }

    /**
     * Only stores the choice in the exposed state.
     */
    fun changeSelectedOrder(order: SorterOrder) {
        _selectedOrder.update { order }
    }

    fun changeSelectedSorter(sorter: TelemedicineSorter) {
        _selectedSorter.update { sorter }
    }

    /**
     * Defaults to user-initiated; the refresher decides, based on this flag, whether a failure
     * starts its retry loop.
     */
    fun refreshList(userInitiated: Boolean = true) {
        refresher.refresh(userInitiated) { service.refreshPendingReportsRequests() }
    }

    /**
     * Stops the refresher's pending retries.
     */
    fun cancelRetry() = refresher.cancel()

    /**
     * Center fields are copied as they are, while species and breed become null when they cannot
     * be resolved.
     */
    private suspend fun toPendingReportRequestItem(pendingReportRequest: IncloudTelemedicineReportRequestDTO): RemoteReportRequestItem.Pending =
        with(pendingReportRequest) {
            // `isLocked` is computed by the DTO's own method rather than copied from a field.
            RemoteReportRequestItem.Pending(
                id = id,
                telemedicineCenterId = telemedicineCenterId,
                telemedicineCenterName = telemedicineCenterName,
                telemedicineCenterPictureUrl = telemedicineCenterImageUrl,
                patientName = ecgRecordInfo.patientName,
                patientSpecies = ecgRecordInfo.getPatientSpeciesOrNull(stringsRepository, staticData),
                patientBreed = ecgRecordInfo.getPatientBreedOrNull(stringsRepository, staticData),
                requestDate = requestDate,
                isLocked = isLocked(),
                dueDate = dueDate,
                isUrgent = urgent
            )
        }
}
