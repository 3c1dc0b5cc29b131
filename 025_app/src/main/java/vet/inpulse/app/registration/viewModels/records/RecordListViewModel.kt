/*
 * Backs a searchable, filterable and sortable list of records for a Voyager screen. A
 * FilteredListAdapter observes records from the application database on the IO dispatcher. It
 * keeps each record that passes every filter in the current filter set, then sorts the survivors
 * on the computation dispatcher. Separate state flows hold whether the filter panel is shown and
 * which sorter and order are chosen; the sorter and order values seed the adapter's default sorter
 * when it is built. Species and breed option lists are derived from all loaded records, each
 * headed by null for "no restriction".
 */
package vet.inpulse.app.registration.viewModels.records

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized

/**
 * List model keyed by record Uuid, whose filter state is a set of RecordFilter values and whose
 * sort state is a RecordSorterOrder pairing a sorter with a direction.
 */
internal class RecordListViewModel : BaseListViewModel<Uuid, RecordItem, Set<RecordFilter>, RecordSorterOrder, Unit>() {
    /**
     * Resolved through Koin on first use, which happens when the query filter asks for a record
     * type's display text.
     */
    private val stringsRepository: StringsRepository by inject()

    private val logger: LoggerInterface = registrationLogModule.getLogger("RecordListViewModel")

    /**
     * Whether the filter and order panel is visible; starts hidden and changes only through
     * changeShowFilterAndOrder.
     */
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()

    /**
     * Chosen sort direction, starting at DESCENDING; its value at construction becomes part of the
     * adapter's default sorter.
     */
    private val _selectedOrder = MutableStateFlow(SorterOrder.DESCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()

    /**
     * Chosen sort key, starting at DATE_CREATED; like the order, it is read once to build the
     * adapter's default sorter.
     */
    private val _selectedSorter = MutableStateFlow(RecordSorter.DATE_CREATED)
    val selectedSorter = _selectedSorter.asStateFlow()

    /**
     * The database is cast to ApplicationDBConnector on each load, so the model needs that
     * connector type to be installed. The filter starts as a single Query filter whose text is
     * empty.
     */
    override val adapter: FilteredListAdapter<RecordItem, Set<RecordFilter>, RecordSorterOrder, Unit> = FilteredListAdapter(
        scope = screenModelScope,
        defaultFilter = setOf(RecordFilter.Query("")),
        defaultSorter = RecordSorterOrder(_selectedSorter.value, _selectedOrder.value),
        itemLoader = { _, _ ->
            (database as ApplicationDBConnector).observeRecords()
        },
        itemFilter = { filters, item ->
            var filterByQuery = filters.filterIsInstance<RecordFilter.Query>().isEmpty()
            var filterByDateRange = filters.filterIsInstance<RecordFilter.DateRange>().isEmpty()
            var filterByHasReport = filters.filterIsInstance<RecordFilter.WithReport>().isEmpty()
            var filterByType = filters.filterIsInstance<RecordFilter.Type>().isEmpty()
            var filterBySpecies = filters.filterIsInstance<RecordFilter.BySpecies>().isEmpty()
            var filterByBreed = filters.filterIsInstance<RecordFilter.ByBreed>().isEmpty()

            for (filter in filters) {
                // Each flag starts true only when the set holds no filter of its kind, so absent
                // kinds never reject an item; a kind that is present overwrites its flag here. If
                // the set held two filters of one kind, the last one iterated would decide. With
                // {Query("rex"), Type(t)}, only the query and type flags can turn false.
                when (filter) {
                    is RecordFilter.Query -> {
                        // The item passes if any one field contains the query per
                        // containsNormalized. Nullable fields use == true, so a missing patient,
                        // owner, code, species or breed counts as no match rather than failing.
                        filterByQuery = (getRecordTypeName(item.recordType).containsNormalized(filter.query))
                                || (item.dateStarted.containsNormalized(filter.query))
                                || (item.refCode?.containsNormalized(filter.query) == true)
                                || (item.patientName?.containsNormalized(filter.query) == true)
                                || (item.species?.name?.containsNormalized(filter.query) == true)
                                || (item.breed?.name?.containsNormalized(filter.query) == true)
                                || (item.ownerName?.containsNormalized(filter.query) == true)
                    }

                    is RecordFilter.DateRange -> {
                        // The window is taken from the clock at each filter evaluation, so the
                        // same item can fall out of a rolling range on a later refilter.
                        val timeZone = TimeZone.currentSystemDefault()
                        // currentEpoch and currentDateTimeLocal come from two separate clock
                        // reads, so they can differ by the time between the calls.
                        val currentEpoch = Clock.System.now().toEpochMilliseconds()
                        val currentDateTimeLocal = Clock.System.now().toLocalDateTime(timeZone)
                        filterByDateRange = when (filter.dateRange) {
                            RecordFilterDateRange.ALL -> true
                            RecordFilterDateRange.LAST_SEVEN_DAYS -> {
                                // A rolling window that includes both ends: at now = 1_000_000_000
                                // ms, start = 1_000_000_000 − 604_800_000 = 395_200_000 ms.
                                val startDateEpoch = currentEpoch - 7.days.inWholeMilliseconds
                                val endDateEpoch = currentEpoch
                                startDateEpoch <= item.dateStartedEpoch && item.dateStartedEpoch <= endDateEpoch
                            }

                            RecordFilterDateRange.LAST_THIRTY_DAYS -> {
                                // Thirty days are 2_592_000_000 ms, so this is a rolling span
                                // rather than a calendar month.
                                val startDateEpoch = currentEpoch - 30.days.inWholeMilliseconds
                                val endDateEpoch = currentEpoch
                                startDateEpoch <= item.dateStartedEpoch && item.dateStartedEpoch <= endDateEpoch
                            }

                            RecordFilterDateRange.LAST_MONTH -> {
                                // The end bound is midnight on the first of the current month, in
                                // local time; on 15 March it is 1 March 00:00.
                                val endDateLocal = LocalDateTime(
                                    year = currentDateTimeLocal.year,
                                    month = currentDateTimeLocal.month.number,
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                )
                                // The check includes the end bound, so a record started exactly at
                                // midnight on the first of the current month also counts as last
                                // month.
                                val endDateEpoch = endDateLocal.toInstant(timeZone).toEpochMilliseconds()
                                // In January the previous month is December of the previous year
                                val startDateLocal = LocalDateTime(
                                    year = if (currentDateTimeLocal.month.number == 1) currentDateTimeLocal.year - 1 else currentDateTimeLocal.year,
                                    month = if (currentDateTimeLocal.month.number == 1) 12 else currentDateTimeLocal.month.number - 1,
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                )
                                // For 15 March the range runs from 1 February 00:00 to 1 March
                                // 00:00 in the system zone.
                                val startDateEpoch = startDateLocal.toInstant(timeZone).toEpochMilliseconds()
                                startDateEpoch <= item.dateStartedEpoch && item.dateStartedEpoch <= endDateEpoch
                            }

                            RecordFilterDateRange.CURRENT_YEAR -> {
                                // From 1 January 00:00 local of the current year up to the present
                                // moment.
                                val endDateEpoch = currentEpoch
                                val startDateLocal = LocalDateTime(
                                    year = currentDateTimeLocal.year,
                                    month = 1,
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                )
                                val startDateEpoch = startDateLocal.toInstant(timeZone).toEpochMilliseconds()
                                startDateEpoch <= item.dateStartedEpoch && item.dateStartedEpoch <= endDateEpoch
                            }

                            RecordFilterDateRange.LAST_YEAR -> {
                                // The end bound is the last instant of 31 December, so the whole of
                                // that day falls inside the range; both bounds are local time in
                                // the system zone.
                                val endDateLocal = LocalDateTime(
                                    year = currentDateTimeLocal.year - 1,
                                    month = 12,
                                    day = 31,
                                    hour = 23,
                                    minute = 59,
                                    second = 59,
                                    nanosecond = 999_999_999,
                                )
                                // toEpochMilliseconds truncates the nanoseconds, so the bound
                                // lands on 23:59:59.999.
                                val endDateEpoch = endDateLocal.toInstant(timeZone).toEpochMilliseconds()
                                // Start of the previous calendar year; with the end bound, the
                                // range covers that whole year.
                                val startDateLocal = LocalDateTime(
                                    year = currentDateTimeLocal.year - 1,
                                    month = 1,
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                )
                                val startDateEpoch = startDateLocal.toInstant(timeZone).toEpochMilliseconds()
                                startDateEpoch <= item.dateStartedEpoch && item.dateStartedEpoch <= endDateEpoch
                            }
                        }
                    }

                    is RecordFilter.WithReport -> {
                        // numReports decides both report modes; ALL lets every item through.
                        filterByHasReport = when (filter.withReportType) {
                            RecordFilterWithReportType.ALL -> true
                            RecordFilterWithReportType.WITH_REPORT -> item.numReports > 0
                            RecordFilterWithReportType.WITHOUT_REPORT -> item.numReports == 0
                        }
                    }

                    is RecordFilter.Type -> {
                        // Only records whose type equals the filter's type exactly are kept.
                        filterByType = item.recordType == filter.type
                    }

                    is RecordFilter.BySpecies -> {
                        // A BySpecies filter holding null means any species, matching the null
                        // entry offered first in availableSpecies.
                        val recordSpecies = filter.species
                        if (recordSpecies == null) {
                            filterBySpecies = true
                        } else {
                            when (recordSpecies) {
                                is PatientSpecies.FromDb -> {
                                    // A database species matches only by speciesId; an item with a
                                    // custom species or no species fails the filter.
                                    val itemSpecies = item.species as? PatientSpecies.FromDb
                                    filterBySpecies = itemSpecies != null && itemSpecies.speciesId == recordSpecies.speciesId
                                }

                                is PatientSpecies.Custom -> {
                                    val itemSpecies = item.species as? PatientSpecies.Custom
                                    // A custom species is compared by name; when the item's
                                    // species is not Custom, the safe cast yields null and null is
                                    // compared to the filter's name.
                                    filterBySpecies = itemSpecies?.name == recordSpecies.name
                                }
                            }
                        }
                    }

                    is RecordFilter.ByBreed -> {
                        // A null breed in the filter lets every item through, like the null entry
                        // at the head of availableBreeds.
                        val recordBreed = filter.breed
                        if (recordBreed == null) {
                            filterByBreed = true
                        } else {
                            when (recordBreed) {
                                is PatientBreed.FromDb -> {
                                    val itemBreed = item.breed
                                    // A database breed matches only when the item's breed is also
                                    // from the database with the same breedId.
                                    filterByBreed = itemBreed is PatientBreed.FromDb && itemBreed.breedId == recordBreed.breedId
                                }

                                is PatientBreed.Custom -> {
                                    // A custom breed is compared by name, with the same null
                                    // handling as the custom species check.
                                    val itemBreed = item.breed as? PatientBreed.Custom
                                    filterByBreed = itemBreed?.name == recordBreed.name
                                }
                            }
                        }
                    }
                }
            }
            return@FilteredListAdapter filterByQuery
                    && filterByDateRange
                    && filterByHasReport
                    && filterByType
                    && filterBySpecies
                    && filterByBreed
        },
        itemSorter = { recordSorterOrder, list ->
            // Each sorter picks its key from the record item; records without the key (no
            // patient, owner, code or modification time) compare as the smallest.
            val sorted = when (recordSorterOrder.sorter) {
                // sortedBy is stable and ascending. DESCENDING reverses the whole sorted list, so
                // records with equal keys also come out in reverse order.
                RecordSorter.DATE_CREATED -> list.sortedBy { it.dateStartedEpoch }
                RecordSorter.DATE_MODIFIED -> list.sortedBy { it.lastModified }
                RecordSorter.PATIENT -> list.sortedBy { it.patientName }
                RecordSorter.OWNER -> list.sortedBy { it.ownerName }
                RecordSorter.REF_CODE -> list.sortedBy { it.refCode }
            }
            if (recordSorterOrder.order == SorterOrder.DESCENDING) sorted.reversed() else sorted
        },
        loadingContext = AppDispatchers.io,
        sortingContext = AppDispatchers.computation,
    )

    /**
     * Options come from all loaded records rather than the filtered ones, so narrowing the list
     * does not remove choices. distinct relies on the species values' equality. Eager sharing
     * keeps this up to date from construction.
     */
    val availableSpecies: StateFlow<List<PatientSpecies?>> = adapter.allItems.map { records ->
        listOf(null) + records.mapNotNull { it.species }.distinct()
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.Eagerly,
        initialValue = listOf(null),
    )

    // Breeds offered are limited to the species currently filtered, if any
    val availableBreeds: StateFlow<List<PatientBreed?>> = combine(
        flow = adapter.allItems,
        flow2 = adapter.filter,
        transform = { records, filters ->
            val species = filters.filterIsInstance<RecordFilter.BySpecies>().firstOrNull()?.species
            listOf(null) + records
                .filter { species == null || it.species == species }
                .mapNotNull { it.breed }
                .distinct()
        },
    ).stateIn(
        scope = screenModelScope,
        started = SharingStarted.Eagerly,
        initialValue = listOf(null),
    )

    /**
     * Sets the flag to the given value; it does not touch the adapter's filters.
     */
    fun changeShowFilterAndOrder(show: Boolean) {
        _showFilterAndOrder.update { show }
    }

    /**
     * Changes only the exposed order state; this method does not pass the new order to the
     * adapter.
     */
    fun changeSelectedOrder(order: SorterOrder) {
        _selectedOrder.update { order }
    }

    /**
     * Changes only the exposed sorter state; the adapter's sort is not updated by this method.
     */
    fun changeSelectedSorter(sorter: RecordSorter) {
        _selectedSorter.update { sorter }
    }

    /**
     * Used by the query filter, so a search matches the text the repository returns for a type,
     * not the enum name.
     */
    fun getRecordTypeName(type: RecordType): String = stringsRepository.getRecordType(type)
}
