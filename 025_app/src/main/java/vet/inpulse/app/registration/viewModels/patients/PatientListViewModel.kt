/*
 * Backs the patient list screen. It streams patients from the database through a filtering and
 * sorting adapter, and it exposes the screen's filter, sort, species and selection state as
 * read-only flows. The adapter loads on the io dispatcher and runs every patient through the
 * filter closure, which combines a text query, a species and a modification-date window. It then
 * passes the patients that pass to sortPatientList on the computation dispatcher. Each time the
 * filter closure checks a patient, it copies the filter set it received into activeFilters.
 * Species choices are loaded once, in the background, when the view model is created.
 */
package vet.inpulse.app.registration.viewModels.patients

import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.uuid.Uuid
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized

class PatientListViewModel : BaseListViewModel<Uuid, PatientItem, Set<PatientFilter>, PatientSorterOrder, Unit>() {
    val logger: LoggerInterface = registrationLogModule.getLogger(this::class)
    private val stringsRepository: StringsRepository by inject()
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()
    private val _selectedOrder = MutableStateFlow(SorterOrder.ASCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()
    private val _selectedSorter = MutableStateFlow(PatientSorter.default)
    val selectedSorter = _selectedSorter.asStateFlow()
    /**
     * Starts empty and is filled only by the species load in init.
     */
    private val _availableSpecies = MutableStateFlow(listOf<PatientSpecies.FromDb>())
    val availableSpecies = _availableSpecies.asStateFlow()
    /**
     * Starts with an empty Query, the same set the adapter uses as its default filter.
     */
    private val _activeFilters = MutableStateFlow(setOf<PatientFilter>(PatientFilter.Query("")))
    val activeFilters = _activeFilters.asStateFlow()

    /**
     * The default sorter is built from the sorter and order flows as they are at construction
     * time.
     */
    override val adapter: FilteredListAdapter<PatientItem, Set<PatientFilter>, PatientSorterOrder, Unit> =
        FilteredListAdapter<PatientItem, Set<PatientFilter>, PatientSorterOrder, Unit>(
            scope = screenModelScope,
            defaultFilter = setOf(PatientFilter.Query("")),
            defaultSorter = PatientSorterOrder(_selectedSorter.value, _selectedOrder.value),
            itemLoader = { _, _ ->
                database.observePatients()
            },
            itemFilter = { filters, item ->
                _activeFilters.update { filters }
                // A filter kind missing from the set lets every patient through
                var filterByQuery = filters.filterIsInstance<PatientFilter.Query>().isEmpty()
                var filterByDateRange = filters.filterIsInstance<PatientFilter.DateRange>().isEmpty()
                var filterBySpecies = when (val species = filters.filterIsInstance<PatientFilter.Species>()) {
                    // Matching against an empty list compares by equality, so this branch is taken
                    // only when the set holds no Species filter.
                    listOf<PatientFilter.Species>() -> {
                        true
                    }

                    else -> {
                        // Only the first Species filter sets the starting value. A null species
                        // lets every patient pass unless a Species filter with a non-null species
                        // overwrites the result in the loop below.
                        species.first().species == null
                    }
                }
                filters.forEach {
                    // Each filter of a kind overwrites that kind's flag, so with several filters
                    // of one kind the last one in iteration order decides.
                    when (it) {
                        is PatientFilter.Query -> {
                            // Only database species carry a searchable name. Any other species
                            // kind gives null and is left out of the query match.
                            val speciesName = when (val speciesFromDb = item.species as? PatientSpecies.FromDb) {
                                null -> null
                                else -> speciesFromDb.name
                            }
                            // A patient matches if the query is found in its species name, its own
                            // name, its owner's name or its breed name. Null owner and breed are
                            // skipped rather than dereferenced.
                            filterByQuery = (
                                (speciesName != null && speciesName.containsNormalized(it.query))
                                 || item.name.containsNormalized(it.query)
                                 || (item.ownerName != null && item.ownerName!!.containsNormalized(it.query))
                                 || (item.breed != null && item.breed!!.name.containsNormalized(it.query))
                             )
                        }
                        is PatientFilter.Species -> {
                            // A Species filter with a null species leaves filterBySpecies at its
                            // starting value.
                            if (it.species != null) {
                                filterBySpecies = when (val patientSpecies = item.species) {
                                    is PatientSpecies.FromDb -> {
                                        // Species are compared by id only. A patient whose species
                                        // is not from the database never matches a concrete
                                        // species.
                                        patientSpecies.speciesId == it.species.speciesId
                                    }
                                    else -> {
                                        false
                                    }
                                }
                            }
                        }
                        is PatientFilter.DateRange -> {
                            // The time zone and both clock readings are taken again for every
                            // patient. All month and year boundaries below are local midnights in
                            // the system zone.
                            val timeZone = TimeZone.currentSystemDefault()
                            val now = Clock.System.now().toEpochMilliseconds()
                            val currentDateTime = Clock.System.now().toLocalDateTime(timeZone)

                            // Compared against epoch milliseconds below. A null value fails every
                            // range except ALL.
                            val lastModified = item.lastModified

                            // Every window is closed at both ends, and the rolling and
                            // current-year windows end at now, so a timestamp later than now is
                            // excluded.
                            filterByDateRange = when (it.dateRange) {
                                PatientFilterDateRange.ALL -> {
                                    true
                                }

                                PatientFilterDateRange.LAST_SEVEN_DAYS -> {
                                    // Example: with now = 1_000_000_000_000 ms, seven days
                                    // (604_800_000 ms) earlier is 999_395_200_000, and a patient
                                    // passes only if its lastModified lies between those two
                                    // values.
                                    val sevenDaysAgo = now - 7.days.inWholeMilliseconds
                                    lastModified != null && lastModified in sevenDaysAgo..now
                                }

                                PatientFilterDateRange.LAST_THIRTY_DAYS -> {
                                    val thirtyDaysAgo = now - 30.days.inWholeMilliseconds
                                    lastModified != null && lastModified in thirtyDaysAgo..now
                                }

                                PatientFilterDateRange.LAST_MONTH -> {
                                    // Midnight at the start of the first day of the current month.
                                    val currentMonthFirstDay = LocalDateTime(
                                        year = currentDateTime.year,
                                        monthNumber = currentDateTime.month.number,
                                        dayOfMonth = 1,
                                        hour = 0,
                                        minute = 0
                                    ).toInstant(timeZone).toEpochMilliseconds()

                                    // Steps back one calendar month. In month 1 this gives month
                                    // 12 of the previous year; in any other month it gives the
                                    // previous month of the same year.
                                    val lastMonthFirstDay = LocalDateTime(
                                        year = if (currentDateTime.month.number == 1)
                                            currentDateTime.year - 1
                                        else
                                            currentDateTime.year,
                                        monthNumber = if (currentDateTime.month.number == 1)
                                            12
                                        else
                                            currentDateTime.month.number - 1,
                                        dayOfMonth = 1,
                                        hour = 0,
                                        minute = 0
                                    ).toInstant(timeZone).toEpochMilliseconds()

                                    // Because both ends are inclusive, a patient modified exactly
                                    // at midnight on the first of the current month also counts as
                                    // last month.
                                    lastModified != null && lastModified in lastMonthFirstDay..currentMonthFirstDay
                                }

                                PatientFilterDateRange.CURRENT_YEAR -> {
                                    // Midnight on 1 January of the current year, local time.
                                    val currentYearFirstDay = LocalDateTime(
                                        year = currentDateTime.year,
                                        monthNumber = 1,
                                        dayOfMonth = 1,
                                        hour = 0,
                                        minute = 0
                                    ).toInstant(timeZone).toEpochMilliseconds()

                                    lastModified != null && lastModified in currentYearFirstDay..now
                                }

                                PatientFilterDateRange.LAST_YEAR -> {
                                    // The upper bound is the last instant of 31 December, so
                                    // anything modified on 31 December of last year falls inside
                                    // this range.
                                    val lastYearLastDay = LocalDateTime(
                                        year = currentDateTime.year - 1,
                                        monthNumber = 12,
                                        dayOfMonth = 31,
                                        hour = 23,
                                        minute = 59,
                                        second = 59,
                                        nanosecond = 999_999_999
                                    ).toInstant(timeZone).toEpochMilliseconds()

                                    // Midnight on 1 January of the previous year. Together with
                                    // the upper bound, this covers that whole calendar year.
                                    val lastYearFirstDay = LocalDateTime(
                                        year = currentDateTime.year - 1,
                                        monthNumber = 1,
                                        dayOfMonth = 1,
                                        hour = 0,
                                        minute = 0
                                    ).toInstant(timeZone).toEpochMilliseconds()

                                    // Converting to epoch milliseconds truncates the upper bound's
                                    // nanoseconds to the last whole millisecond of the year.
                                    lastModified != null && lastModified in lastYearFirstDay..lastYearLastDay
                                }
                            }
                        }
                    }
                }

                (filterByQuery && filterByDateRange && filterBySpecies)
            },
            itemSorter = { sorter, patients -> sortPatientList(sorter, patients) },
            loadingContext = AppDispatchers.io,
            sortingContext = AppDispatchers.computation,
        )

    /**
     * Marks the patient whose details are shown, so the list highlights it.
     */
    fun openPatientDetails(patientId: Uuid) = selectedItemId.update { patientId }

    /**
     * No patient's details are shown, so no row is highlighted.
     */
    fun closePatientDetails() = selectedItemId.update { null }

    /**
     * Unlike the two methods above, this accepts null, so one call can either select a patient or
     * clear the selection.
     */
    fun updateSelectedItemId(patientId: Uuid?) = selectedItemId.update { patientId }

    fun changeShowFilterAndOrder(show: Boolean) = _showFilterAndOrder.update { show }


    /**
     * Only the flow changes here. The adapter took its default sorter from this flow's value once,
     * when it was built.
     */
    fun changeSelectedSorter(sorter: PatientSorter) = _selectedSorter.update { sorter }

    fun changeSelectedOrder(order: SorterOrder) = _selectedOrder.update { order }

    /**
     * Runs on the io dispatcher inside screenModelScope, so the load ends with the screen model's
     * scope.
     */
    init {
        screenModelScope.launch(AppDispatchers.io) {
            // Only the success branch assigns the list. If the load does not succeed,
            // availableSpecies keeps its empty starting value.
            database.loadAllSpecies().onSuccess { speciesList ->
                _availableSpecies.value = speciesList.map { species ->
                    val speciesFromDb = getPatientSpeciesOrNull(
                        species = species,
                        customSpecies = null,
                        stringsRepository = stringsRepository
                    ) as PatientSpecies.FromDb

                    // Rebuilds each species from just its id and its resolved name. The cast above
                    // requires getPatientSpeciesOrNull to return a database species for every
                    // entry loaded.
                    PatientSpecies.FromDb(speciesId = speciesFromDb.speciesId, name = speciesFromDb.name)
                }
            }
        }
    }

    /**
     * Returns the species' name, or an empty string when no species is given.
     */
    fun getPatientSpeciesName(species: PatientSpecies.FromDb?): String {
        return species?.name ?: ""
    }
}
