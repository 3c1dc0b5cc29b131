/*
 * Builds the screen model for the list of finished remote report requests. The service's report
 * flow is mapped into list items, and the adapter filters them by text query, telemedicine center
 * and canceled status, then keys them for sorting by request date, report date or center name.
 * Sorter, order and filter-panel visibility sit in state flows that the UI changes. The adapter is
 * built with the sorter and order values held at construction. Refresh state and date come
 * straight from the service, and refreshList asks it to reload and logs the result.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorter
import vet.inpulse.app.shared.telemedicine.data.FinishedReportsSorterOrder
import vet.inpulse.app.shared.telemedicine.data.TelemedicineCanceledFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.sorters_filters.SorterOrder
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.app.telemedicineCenter.data.getPatientName
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.containsNormalized

/**
 * Opt-in is needed because Uuid comes from the experimental kotlin.uuid API, used here for item
 * keys and the all-centers id.
 */
@OptIn(ExperimentalUuidApi::class)
class TelemedicineFinishedRemoteReportsListViewModel :
    BaseListViewModel<Uuid, RemoteReportRequestItem.Finished, Set<TelemedicineFilter>, FinishedReportsSorterOrder, Unit>(),
    KoinComponent {
    /**
     * Koin's inject resolves these lazily, on first use, which here is when the property
     * initializers below run.
     */
    private val telemedService by inject<TelemedicineService>()
    private val stringsRepository by inject<StringsRepository>()
    private val staticData by inject<StaticDataDBConnector>()

    private val logger = telemedicineLogModule.getLogger(this::class)

    /**
     * The filter and order panel starts hidden until showFilter(true) is called.
     */
    private val _showFilterAndOrder = MutableStateFlow(false)
    val showFilterAndOrder = _showFilterAndOrder.asStateFlow()

    /**
     * Defaults are descending order on report date, and the adapter's initial sorterOrder reads
     * these two values.
     */
    private val _selectedOrder = MutableStateFlow(SorterOrder.DESCENDING)
    val selectedOrder = _selectedOrder.asStateFlow()

    private val _selectedSorter = MutableStateFlow(FinishedReportsSorter.REPORT_DATE)
    val selectedSorter = _selectedSorter.asStateFlow()

    /**
     * Both flows are the service's own, so every screen reading them sees the same refresh state.
     */
    val isRefreshing  = telemedService.isRefreshingFinishedRemoteReports
    val lastRefreshDate = telemedService.refreshDateFinishedRemoteReports

    // Id that stands for "all telemedicine centers" in the center filter
    private val telemedicineCenterAllId = Uuid.random()
    /**
     * SharingStarted.Eagerly starts collecting as soon as the model is created, and the list stays
     * empty until the first upstream value arrives.
     */
    val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>> =
        telemedService
            .telemedicineCenters
            .mapTelemedicineCenters()
            .stateIn(screenModelScope, SharingStarted.Eagerly, listOf())

    override val adapter = FilteredListAdapter(
        scope = screenModelScope,
        filters = setOf(TelemedicineFilter.Query("")),
        sorterOrder = FinishedReportsSorterOrder(sorter = _selectedSorter.value, order = _selectedOrder.value),
        mapper = {
            telemedService
                .finishedRemoteReports
                .map { reports -> reports.map { it.toFinishedReportRequestItem() } }
        },
        predicate = { filters, item ->
            var filterByQuery = filters.filterIsInstance<TelemedicineFilter.Query>().isEmpty()
            var filterByTelemedicineCenter = filters.filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>().isEmpty()
            var filterByCanceled = filters.filterIsInstance<TelemedicineFilter.Canceled>().isEmpty()
            filters.forEach {
                // Each flag starts true when the set holds no filter of its kind, so a missing
                // kind passes every item. When several filters share a kind, the last one
                // overwrites the flag. A Blocked filter throws IllegalStateException out of the
                // predicate.
                when (it) {
                    is TelemedicineFilter.Query -> {
                        val query = it.query
                        val telemedicineCenterNameMatch = item.telemedicineCenterName.containsNormalized(query)
                        // A null cardiologist or patient name never matches, so with both null
                        // only the center name can satisfy the query.
                        val cardiologistNameMatch = item.cardiologistName != null && item.cardiologistName.containsNormalized(query)
                        val patientNameMatch = item.patientName != null && item.patientName.containsNormalized(query)

                        // A match in any one of the three names passes the query.
                        filterByQuery =
                            telemedicineCenterNameMatch ||
                                    cardiologistNameMatch ||
                                    patientNameMatch
                    }

                    is TelemedicineFilter.ByTelemedicineCenter -> {
                        val telemedicineCenter = it.telemedicineCenter
                        // A null center, a center with a null id, or the all-centers random id
                        // passes every item. Any other id must equal the item's center id.
                        filterByTelemedicineCenter = if (telemedicineCenter?.id != telemedicineCenterAllId && telemedicineCenter?.id != null) {
                            item.telemedicineCenterId == telemedicineCenter.id
                        } else {
                            true
                        }
                    }

                    is TelemedicineFilter.Canceled -> {
                        // ALL keeps every item, OPEN keeps only those not canceled, and CANCELED
                        // keeps only canceled ones.
                        filterByCanceled = when (it.blockStatus) {
                            TelemedicineCanceledFilter.ALL -> true
                            TelemedicineCanceledFilter.OPEN -> item.isCanceled.not()
                            TelemedicineCanceledFilter.CANCELED -> item.isCanceled
                        }
                    }

                    is TelemedicineFilter.Blocked -> throw IllegalStateException("Not applicable for this list")
                }
            }
            filterByQuery && filterByTelemedicineCenter && filterByCanceled
        },
        sorter = { sorterOrder, item ->
            when (sorterOrder.sorter) {
                // Sort keys are strings, so dates compare by their toString text rather than as
                // date values.
                FinishedReportsSorter.REQUEST_DATE -> item.requestDate.toString()
                FinishedReportsSorter.REPORT_DATE -> item.reportDate.toString()
                // The center name is used as it stands, with no case or accent folding.
                FinishedReportsSorter.TELEMEDICINE_CENTER_NAME -> item.telemedicineCenterName
            }
        }
    )

    fun showFilter(show: Boolean) {
        // update with a constant simply replaces the value.
        _showFilterAndOrder.update { show }
    }

    fun changeSelectedOrder(order: SorterOrder) {
        _selectedOrder.update { order }
    }

    fun changeSelectedSorter(sorter: FinishedReportsSorter) {
        _selectedSorter.update { sorter }
    }

    fun refreshList() {
        // The coroutine runs in screenModelScope and ends with the model. A failed refresh is only
        // logged and never rethrown, so the list keeps the reports it already had.
        screenModelScope.launch {
            telemedService
                .refreshFinishedRemoteReports()
                .onSuccess {
                    logger.d { "Finished remote reports refreshed successfully." }
                }
                .onFailure {
                    logger.e(it) { "Failed to refresh finished remote reports." }
                }
        }
    }

    /**
     * This is called inside the mapper's flow map, once for each report, on every emission of the
     * service's list.
     */
    private suspend fun IncloudTelemedicineReportRequestDTO.toFinishedReportRequestItem(): RemoteReportRequestItem.Finished {
        // Fields are copied from the DTO one to one, except patient name, species and breed, which
        // are read from ecgRecordInfo with the strings and static-data repositories.
        return RemoteReportRequestItem.Finished(
            requestId = this.id,
            telemedicineCenterId = this.telemedicineCenterId,
            telemedicineCenterName = this.telemedicineCenterName,
            telemedicineCenterImageURI = this.telemedicineCenterImageUrl,
            patientName = this.ecgRecordInfo.getPatientName(),
            speciesId = this.ecgRecordInfo.getPatientSpeciesOrNull(stringsRepository, staticData),
            breedId = this.ecgRecordInfo.getPatientBreedOrNull(stringsRepository, staticData),
            requestDate = this.requestDate,
            isCanceled = this.isCanceled,
            reportDate = this.reportDate,
            cardiologistName = this.cardiologistName
        )
    }
}
