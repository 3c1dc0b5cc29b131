/*
 * Backs a screen that lists finished remote report requests, filtered and sorted through a
 * FilteredListAdapter. The service's finished-report flow is mapped in the adapter's loader into
 * RemoteReportRequestItem.Finished values. The adapter then applies a set of TelemedicineFilter
 * values and a sorter plus order pair. Flows derived from the loaded items and the service feed
 * the species, breed and center dropdowns. Refreshes run through a ListRefreshRetrier, and any
 * change to the favorite filter also asks the service for a new fetch with the favorites flag.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorter
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineCanceledFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.telemedicineCenter.data.ListRefreshRetrier
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.data.RetryState
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.app.telemedicineCenter.data.patientName
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized
import kotlin.uuid.Uuid

/**
 * Screen model keyed by Uuid, with a set of filters as the filter type, FinishedReportsSorterOrder
 * as the sorter type and Unit as the extra parameter.
 */
class TelemedicineFinishedRemoteReportsListViewModel :
    BaseListViewModel<
            Uuid,
            RemoteReportRequestItem.Finished,
            Set<TelemedicineFilter>,
            FinishedReportsSorterOrder,
            Unit
            >(),
    KoinComponent {

    // Koin resolves these lazily on first access, so they must be registered before the first list
    // load or refresh.
    private val telemedService: TelemedicineService by inject()
    private val stringsRepository: StringsRepository by inject()
    private val staticData: StaticDataDBConnector by inject()
    private val logger: LoggerInterface = telemedicineLogModule.getLogger(this::class)

    // Only tracks whether the filter and order panel is visible; it does not affect the list.
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder: StateFlow<Boolean> = _showFilterAndOrder.asStateFlow()

    // The adapter's default sorter is built from this value at construction, so the list starts in
    // descending order.
    private val _selectedOrder = MutableStateFlow(SorterOrder.DESCENDING)
    val selectedOrder: StateFlow<SorterOrder> = _selectedOrder.asStateFlow()

    // The initial value here, report date, becomes the adapter's default sort key.
    private val _selectedSorter =
        MutableStateFlow(FinishedReportsSorter.REPORT_DATE)
    val selectedSorter: StateFlow<FinishedReportsSorter> = _selectedSorter.asStateFlow()

    // Refreshing status from service
    val isRefreshing: StateFlow<Boolean> = telemedService.isRefreshingFinishedRemoteReports
    val lastRefreshDate: StateFlow<Long?> = telemedService.refreshDateFinishedRemoteReports

    // Retry/error overlay state.
    private val refresher = ListRefreshRetrier(
        scope = screenModelScope,
        onSilentFailure = { ex ->
            logger.d { "Silent auto-refresh failed; not entering retry loop: ${ex.message}" }
        },
        onAttemptFailure = { attempt, ex ->
            logger.e(ex) { "Failed to refresh finished remote reports (attempt $attempt). Retrying…" }
        },
        onSuccess = { attempt ->
            logger.d { "Finished remote reports refreshed successfully (attempt $attempt)." }
        },
    )
    val retryState: StateFlow<RetryState> = refresher.retryState

    // Random ID for the "All" telemedicine centers filter option
    internal val telemedicineCenterAllId = Uuid.random()

    // Telemedicine centers mapper for filter dropdown
    val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>> =
        telemedService.telemedicineCenters
            .map { centers ->
                // Prepends the "All" option used by the center filter
                // The filter view shows this entry by its id, so its name stays empty.
                listOf(
                    IncloudTelemedicineCenterDTO(
                        id = telemedicineCenterAllId,
                        name = "",
                        imageUrl = null,
                        hasPremiumPrivileges = false,
                    )
                ) + centers
            }
            .stateIn(
                scope = screenModelScope,
                started = SharingStarted.Eagerly,
                initialValue = emptyList()
            )

    // The default filter holds only an empty Query, so a fresh list has exactly one query filter
    // and no other kinds.
    override val adapter: FilteredListAdapter<RemoteReportRequestItem.Finished, Set<TelemedicineFilter>, FinishedReportsSorterOrder, Unit> = FilteredListAdapter(
        scope = screenModelScope,
        defaultFilter = setOf(TelemedicineFilter.Query("")),
        defaultSorter = FinishedReportsSorterOrder(
            sorter = _selectedSorter.value,
            order = _selectedOrder.value
        ),
        itemLoader = { _, _ ->
            telemedService.finishedRemoteReports.map { reports ->
                reports.map { it.toFinishedReportRequestItem() }
            }
        },
        itemFilter = { filters, item ->
            var resultFilterQuery = filters.filterIsInstance<TelemedicineFilter.Query>().isEmpty()
            var resultFilterTelemedCenter =
                filters.filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>().isEmpty()
            var resultFilterCanceled = filters.filterIsInstance<TelemedicineFilter.Canceled>().isEmpty()
            var resultFilterSpecies = filters.filterIsInstance<TelemedicineFilter.BySpecies>().isEmpty()
            var resultFilterBreed = filters.filterIsInstance<TelemedicineFilter.ByBreed>().isEmpty()
            var resultFilterFavorite = filters.filterIsInstance<TelemedicineFilter.Favorite>().isEmpty()

            for(filter in filters) {
                // Each kind of filter starts as passing when absent. If the set holds two filters
                // of the same kind, the one iterated last overwrites the earlier result.
                when (filter) {
                    is TelemedicineFilter.Query ->
                        resultFilterQuery = filter.query.let { query ->
                            item.telemedicineCenterName.containsNormalized(query) ||
                                    (item.cardiologistName?.containsNormalized(query) ?: false) ||
                                    (item.patientName?.containsNormalized(query) ?: false)
                        }
                    is TelemedicineFilter.ByTelemedicineCenter ->
                        resultFilterTelemedCenter =
                            filter.telemedicineCenter?.id?.let { center ->
                                center == telemedicineCenterAllId || item.telemedicineCenterId == center
                            } ?: true
                    is TelemedicineFilter.Canceled ->
                        resultFilterCanceled = when(filter.blockStatus) {
                            // ALL keeps both canceled and open items, while the other two values
                            // split the list on isCanceled.
                            TelemedicineCanceledFilter.ALL -> true
                            TelemedicineCanceledFilter.CANCELED -> item.isCanceled
                            TelemedicineCanceledFilter.OPEN -> !item.isCanceled
                        }
                    is TelemedicineFilter.BySpecies -> {
                        // A null species means no species restriction. Otherwise the item must
                        // have the same subtype: a FromDb filter never matches a Custom item, even
                        // if the names look alike.
                        resultFilterSpecies = when(filter.species) {
                            null -> true
                            is PatientSpecies.FromDb -> {
                                val itemSpecies = item.patientSpecies
                                // Example: the filter is FromDb with speciesId 3. An item with
                                // FromDb speciesId 3 passes, one with speciesId 5 fails, and an
                                // item with null or Custom species fails.
                                if(itemSpecies !is PatientSpecies.FromDb) false
                                else itemSpecies.speciesId == filter.species.speciesId
                            }
                            is PatientSpecies.Custom -> {
                                val itemSpecies = item.patientSpecies
                                // Custom species are compared by their exact name string, not by
                                // id.
                                if(itemSpecies !is PatientSpecies.Custom) false
                                else itemSpecies.name == filter.species.name
                            }
                        }
                    }
                    is TelemedicineFilter.ByBreed ->
                        resultFilterBreed = when(filter.breed) {
                            // Breed matching mirrors species matching: null passes everything, and
                            // otherwise both the subtype and the id or name must match.
                            null -> true
                            is PatientBreed.FromDb -> {
                                val itemBreed = item.patientBreed
                                // FromDb breeds compare only breedId, so two FromDb breeds with
                                // equal ids match whatever other fields they carry.
                                if(itemBreed !is PatientBreed.FromDb) false
                                else itemBreed.breedId == filter.breed.breedId
                            }
                            is PatientBreed.Custom -> {
                                val itemBreed = item.patientBreed
                                // Custom breeds match on an exact name comparison.
                                if(itemBreed !is PatientBreed.Custom) false
                                else itemBreed.name == filter.breed.name
                            }
                        }
                    is TelemedicineFilter.Favorite ->
                        resultFilterFavorite = if(filter.onlyFavorites) item.isFavorite else true
                    is TelemedicineFilter.Blocked, is TelemedicineFilter.Period -> error("Not applicable for this list")
                }
            }
            val result = resultFilterQuery && resultFilterTelemedCenter && resultFilterCanceled &&
                    resultFilterSpecies && resultFilterBreed && resultFilterFavorite
            result
        },
        itemSorter = { sorterOrder, items ->
            // Names sort case-insensitively; items without a name go first in ascending order.
            val sorted = when (sorterOrder.sorter) {
                // Descending order is the ascending list reversed. For report dates 3, 1 and 2,
                // ascending gives 1, 2, 3 and descending gives 3, 2, 1.
                FinishedReportsSorter.REPORT_DATE -> items.sortedBy { it.reportDate }
                // sortedBy ranks null keys before any string, so reversal puts unnamed patients
                // last in descending order.
                FinishedReportsSorter.PATIENT_NAME -> items.sortedBy { it.patientName?.lowercase() }
                FinishedReportsSorter.CARDIOLOGIST -> items.sortedBy { it.cardiologistName?.lowercase() }
            }
            if (sorterOrder.order == SorterOrder.ASCENDING) sorted else sorted.reversed()
        }
    )

    // Dynamic filter data based on loaded finished reports
    val availableSpecies: StateFlow<List<PatientSpecies?>> =
        adapter.allItems
            .map { items -> listOf(null) + items.mapNotNull { it.patientSpecies }.distinct() }
            .stateIn(
                scope = screenModelScope,
                started = SharingStarted.Eagerly,
                initialValue = listOf(null)
            )

    // Breeds depend on the current filters as well as the items, so the list is recomputed
    // whenever either flow emits.
    val availableBreeds: StateFlow<List<PatientBreed?>> =
        combine(
            adapter.allItems,
            adapter.filter
        ) { items, filters ->
            val selectedSpecies =
                filters.filterIsInstance<TelemedicineFilter.BySpecies>().firstOrNull()?.species
            // The leading null is the "no breed" choice that the ByBreed filter treats as passing
            // everything. With a species selected, only breeds from items of that exact species
            // are offered. Example: if dogs have breeds A and B and cats have C, selecting dog
            // yields null, A and B.
            listOf(null) + items
                .filter { selectedSpecies == null || it.patientSpecies == selectedSpecies }
                .mapNotNull { it.patientBreed }
                .distinct()
        }.stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = listOf(null)
        )

    // distinctUntilChanged reduces filter emissions to real flips of the favorites flag. drop(1)
    // discards the value present at construction, so only later toggles trigger a fetch.
    init {
        // React to favorite filter changes and refresh service accordingly
        adapter.filter
            .map { filters ->
                filters.filterIsInstance<TelemedicineFilter.Favorite>().firstOrNull()?.onlyFavorites ?: false
            }
            .distinctUntilChanged()
            .drop(1) // Skip initial emission
            .onEach { isFavorite ->
                val onlyFavorites = if (isFavorite) true else null
                // Turning favorites on passes true and turning it off passes null rather than
                // false, the same mapping onlyFavoritesOrNull uses. This call bypasses the
                // refresher, so its failures do not touch retryState.
                telemedService.refreshFinishedRemoteReports(onlyFavorites)
            }
            .launchIn(screenModelScope)
    }

    // Reads the adapter's current filter snapshot rather than collecting it, so it returns the
    // state at the moment of the call.
    private fun onlyFavoritesOrNull(): Boolean? {
        val onlyFavorites =
            adapter.filter.value.filterIsInstance<TelemedicineFilter.Favorite>().firstOrNull()?.onlyFavorites ?: false
        // A missing Favorite filter and one with onlyFavorites false both yield null.
        return if (onlyFavorites) true else null
    }

    // Manual refresh, retried through the refresher on failure
    fun refreshList(userInitiated: Boolean = true) {
        // The favorites flag is read inside the block each time the refresher runs it, so it
        // reflects the filter at that moment, not at the time refreshList was called.
        refresher.refresh(userInitiated) {
            telemedService.refreshFinishedRemoteReports(onlyFavoritesOrNull())
        }
    }

    // Stops the refresher's current retry work; it does not change the filters or the loaded
    // items.
    fun cancelRetry() {
        refresher.cancel()
    }

    // update with a constant just sets the value; StateFlow skips emitting when the new value
    // equals the old one.
    fun showFilter(show: Boolean) {
        _showFilterAndOrder.update { show }
    }

    // Only updates the exposed selection. The adapter received its sorter from the initial value
    // at construction.
    fun changeSelectedOrder(order: SorterOrder) {
        _selectedOrder.update { order }
    }

    // Like changeSelectedOrder, this changes only the exposed flow, which starts at report date.
    fun changeSelectedSorter(sorter: FinishedReportsSorter) {
        _selectedSorter.update { sorter }
    }

    // Suspends because species and breed are resolved through the strings repository and static
    // data. Either can come back null, which the filters and the dropdown lists then treat as
    // having no species or no breed. The remaining fields are copied straight from the DTO, with
    // the center image URL mapped to the picture URL.
    internal suspend fun IncloudTelemedicineReportRequestDTO.toFinishedReportRequestItem(): RemoteReportRequestItem.Finished {
        return RemoteReportRequestItem.Finished(
            id = this.id,
            telemedicineCenterId = this.telemedicineCenterId,
            telemedicineCenterName = this.telemedicineCenterName,
            telemedicineCenterPictureUrl = this.telemedicineCenterImageUrl,
            patientName = this.ecgRecordInfo.patientName,
            patientSpecies = this.ecgRecordInfo.getPatientSpeciesOrNull(stringsRepository, staticData),
            patientBreed = this.ecgRecordInfo.getPatientBreedOrNull(stringsRepository, staticData),
            requestDate = this.requestDate,
            isCanceled = this.isCanceled,
            reportDate = this.reportDate,
            cardiologistName = this.cardiologistName,
            isFavorite = this.isFavorite
        )
    }
}
