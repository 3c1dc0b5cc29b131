/*
 * Turns the database's stream of records into the filtered, sorted list shown on a records screen.
 * The adapter takes each sampled list, keeps the items that pass every active filter kind, and
 * then sorts them by the chosen key. Filter kinds combine with AND, and a kind missing from the
 * filter set lets every item through. The panel, order and sorter flows hold UI choices. The
 * adapter's first sort order is copied from the order and sorter flows when the adapter is built.
 */
package vet.inpulse.app.registration.viewModels.records

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized

/**
 * The filter type is a set of RecordFilter values, so query, date range, report and type filters
 * can be active together.
 */
class RecordListViewModel : BaseListViewModel<Uuid, RecordItem, Set<RecordFilter>, RecordSorterOrder, Unit>() {

    /**
     * by inject() resolves lazily through Koin on first access, which here comes from
     * getRecordTypeName inside the query predicate.
     */
    private val stringsRepository: StringsRepository by inject()
    private val logger: LoggerInterface = registrationLogModule.getLogger("RecordListViewModel")

    private val _showFilterAndOrder = MutableStateFlow<Boolean>(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()

    /**
     * Starts descending, and the adapter starts from this value with DATE_CREATED, so by default
     * the most recently started records come first.
     */
    private val _selectedOrder = MutableStateFlow(SorterOrder.DESCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()

    private val _selectedSorter = MutableStateFlow(RecordSorter.DATE_CREATED)
    val selectedSorter = _selectedSorter.asStateFlow()

    /**
     * The adapter is built during construction and reads the two selection flows only once, at
     * that point.
     */
    override val adapter = FilteredListAdapter<RecordItem, Set<RecordFilter>, RecordSorterOrder, Unit>(
        scope = screenModelScope,
        initialFilter = setOf(RecordFilter.Query("")),
        initialSorterOrder = RecordSorterOrder(
            sorter = _selectedSorter.value,
            order = _selectedOrder.value
        ),
        getList = { _ ->
            database
                .observeRecords()
                .sample(100.milliseconds)
        },
        predicate = { filter, item ->

            var resultQuery: Boolean = filter.filterIsInstance<RecordFilter.Query>().isEmpty()
            var resultDateRange: Boolean = filter.filterIsInstance<RecordFilter.DateRange>().isEmpty()
            var resultWithReport: Boolean = filter.filterIsInstance<RecordFilter.WithReport>().isEmpty()
            var resultType: Boolean = filter.filterIsInstance<RecordFilter.Type>().isEmpty()

            filter.forEach {
                // Each result starts true when its kind is absent from the set. Each filter then
                // overwrites its kind's result, so if two filters of one kind were present, only
                // the one iterated last would count.
                when (it) {
                    is RecordFilter.DateRange -> {

                        // The clock and zone are read afresh for every item and filter, so items
                        // checked at slightly different instants are judged against slightly
                        // different bounds.
                        val timeZone = TimeZone.currentSystemDefault()
                        val nowEpoch = Clock.System.now().toEpochMilliseconds()
                        val now = Clock.System.now().toLocalDateTime(timeZone)

                        resultDateRange = when (it.dateRange) {
                            RecordFilterDateRange.ALL -> true

                            RecordFilterDateRange.LAST_SEVEN_DAYS -> {
                                // This is a rolling window ending at now, inclusive, so
                                // future-dated records are excluded. For example, at now =
                                // 1,000,000,000 ms the window starts at 395,200,000, because 7
                                // days is 604,800,000 ms.
                                val sevenDaysAgo = nowEpoch - 7.days.inWholeMilliseconds
                                sevenDaysAgo <= item.dateStartedEpoch && item.dateStartedEpoch <= nowEpoch
                            }

                            RecordFilterDateRange.LAST_THIRTY_DAYS -> {
                                // The window is 30 fixed days of 86,400,000 ms each, 2,592,000,000
                                // ms in all, rather than a calendar month.
                                val thirtyDaysAgo = nowEpoch - 30.days.inWholeMilliseconds
                                thirtyDaysAgo <= item.dateStartedEpoch && item.dateStartedEpoch <= nowEpoch
                            }

                            RecordFilterDateRange.LAST_MONTH -> {

                                // This is local midnight on the first of the current month,
                                // converted to epoch milliseconds with the system zone.
                                val firstDayCurrentMonth = LocalDateTime(
                                    year = now.year,
                                    month = now.month.number,
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                    second = 0,
                                    nanosecond = 0
                                )
                                    .toInstant(timeZone)
                                    .toEpochMilliseconds()

                                // In January the previous month is December of the previous year
                                val firstDayLastMonth = LocalDateTime(
                                    year = if (now.month.number == 1) {
                                        now.year - 1
                                    } else {
                                        now.year
                                    },
                                    month = if (now.month.number == 1) {
                                        12
                                    } else {
                                        now.month.number - 1
                                    },
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                    second = 0,
                                    nanosecond = 0
                                )
                                    .toInstant(timeZone)
                                    .toEpochMilliseconds()

                                // Both ends are inclusive, so in March the range runs from 1
                                // February 00:00 to 1 March 00:00 local time, and an item started
                                // exactly at 1 March 00:00 also matches.
                                firstDayLastMonth <= item.dateStartedEpoch && item.dateStartedEpoch <= firstDayCurrentMonth
                            }

                            RecordFilterDateRange.CURRENT_YEAR -> {

                                // The range runs from local 1 January 00:00 of the current year up
                                // to now, inclusive.
                                val firstDayCurrentYear = LocalDateTime(
                                    year = now.year,
                                    month = 1,
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                    second = 0,
                                    nanosecond = 0
                                )
                                    .toInstant(timeZone)
                                    .toEpochMilliseconds()

                                firstDayCurrentYear <= item.dateStartedEpoch && item.dateStartedEpoch <= nowEpoch
                            }

                            RecordFilterDateRange.LAST_YEAR -> {

                                // This is the last instant of 31 December, so the whole of that
                                // day falls inside the range.
                                val lastDayLastYear = LocalDateTime(
                                    year = now.year - 1,
                                    month = 12,
                                    day = 31,
                                    hour = 23,
                                    minute = 59,
                                    second = 59,
                                    nanosecond = 999_999_999
                                )
                                    .toInstant(timeZone)
                                    .toEpochMilliseconds()

                                // Each bound is converted with the system zone separately, so each
                                // one gets the offset in force on its own date.
                                val firstDayLastYear = LocalDateTime(
                                    year = now.year - 1,
                                    month = 1,
                                    day = 1,
                                    hour = 0,
                                    minute = 0,
                                    second = 0,
                                    nanosecond = 0
                                )
                                    .toInstant(timeZone)
                                    .toEpochMilliseconds()

                                // For example, with now in 2025, the range runs from 2024-01-01
                                // 00:00 through 2024-12-31 23:59:59.999 local time, inclusive.
                                firstDayLastYear <= item.dateStartedEpoch && item.dateStartedEpoch <= lastDayLastYear
                            }
                        }
                    }

                    is RecordFilter.Query -> {
                        // The type is matched by its localized display name, so a query finds
                        // records by the type label users see rather than by the enum name.
                        val type = getRecordTypeName(item.recordType).containsNormalized(it.query)
                        val date = item.dateStarted.containsNormalized(it.query)
                        // Each nullable field counts as no match when null, because null == true
                        // is false, while the type and date strings are always checked.
                        val refCode = item.refCode?.containsNormalized(it.query) == true
                        val patientName = item.patientName?.containsNormalized(it.query) == true
                        val species = item.species?.name?.containsNormalized(it.query) == true
                        val breed = item.breed?.name?.containsNormalized(it.query) == true
                        val ownerName = item.ownerName?.containsNormalized(it.query) == true

                        // One matching field out of the seven is enough for the query to pass the
                        // item.
                        resultQuery = type || date || refCode || patientName || species || breed || ownerName
                    }

                    is RecordFilter.Type -> resultType = item.recordType == it.type

                    is RecordFilter.WithReport -> resultWithReport = when (it.withReportType) {
                        // ALL passes every item; the other two choices split items into those with
                        // at least one report and those with none.
                        RecordFilterWithReportType.ALL -> true
                        RecordFilterWithReportType.WITH_REPORT -> item.numReports > 0
                        RecordFilterWithReportType.WITHOUT_REPORT -> item.numReports == 0
                    }
                }
            }

            return@FilteredListAdapter (resultQuery && resultDateRange && resultWithReport && resultType)
        },
        sorter = { items, sorterOrder ->
            val sorted = when (sorterOrder.sorter) {
                // sortedWith is stable, so items with equal keys keep the database order when
                // ascending; reversing for descending also reverses those ties.
                RecordSorter.DATE_CREATED -> items.sortedWith(SortByDateStarted<RecordItem>())
                RecordSorter.LAST_MODIFIED -> items.sortedWith(SortByLastModified<RecordItem>())
                // Records with no patient name sort first when ascending and last after the
                // descending reverse.
                RecordSorter.PATIENT_NAME -> items.sortedWith(SortByPatientName<RecordItem>())
            }
            if (sorterOrder.order == SorterOrder.DESCENDING) sorted.reversed() else sorted
        },
        flowDispatcher = AppDispatchers.io,
        filterDispatcher = AppDispatchers.computation
    )

    /**
     * This only sets the flow the UI observes to show or hide the filter and order panel.
     */
    fun changeShowFilterAndOrder(show: Boolean) {
        _showFilterAndOrder.update { show }
    }

    /**
     * This updates only the exposed selection; nothing in this method passes the new order to the
     * adapter.
     */
    fun changeSelectedOrder(order: SorterOrder) {
        _selectedOrder.update { order }
    }

    /**
     * As with the order, this changes only the exposed flow, not the adapter's current sorter.
     */
    fun changeSelectedSorter(sorter: RecordSorter) {
        _selectedSorter.update { sorter }
    }

    /**
     * The query predicate calls this for every item it checks, so the repository lookup runs once
     * per item on the filter dispatcher.
     */
    fun getRecordTypeName(type: RecordType): String {
        return stringsRepository.getRecordType(type = type)
    }

}
