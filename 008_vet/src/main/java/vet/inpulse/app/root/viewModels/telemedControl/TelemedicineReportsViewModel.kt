/*
 * Loads the telemedicine reports of one center for a chosen month and report category, asking the
 * backend to auto-generate them first and then retrieving them, and filters the result locally by
 * a search text. All filter choices live in one state flow of filters, which two collectors in
 * init split: a month or type change clears the cached raw list and refetches, while a query
 * change only re-filters the cached list. fetchDataFromApi and applyFilter share rawApiItems and
 * query and both write listStatus, which the UI observes. refresh reruns the fetch with the
 * current filters while toggling isRefreshing. downloadReport separately saves a report file from
 * a URL, tracks progress in reportPdfState and tries to open it, reporting the outcome through
 * notifications.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse
import vet.inpulse.core.client.apis.incloud.DateRef
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.shared.utils.containsNormalized

/**
 * ViewModel for Telemedicine Reports screen.
 *
 * ## Flow
 *
 * 1. User changes filter (date/type) or refreshes
 * 2. Call the auto-generation endpoint for the current view
 * 3. Call the retrieval endpoint for the same year/month to get the reports
 * 4. Store raw results and apply query filter
 * 5. Emit filtered list to UI
 *
 * The search query is applied client-side only and never sent to the backend.
 */
class TelemedicineReportsViewModel(
    private val centerId: Uuid
) : ScreenModel, KoinComponent, NotificationProducer<TelemedicineReportsNotification> by DefaultNotificationProducer() {

    /**
     * Resolved through Koin's inject delegate, so the instance is looked up lazily on first use
     * rather than at construction.
     */
    val api: IncloudApi by inject()
    private val httpClient: HttpClient by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val appSettings: InpulseSettings by inject()
    private val logger = appLogModule.getLogger(this::class)

    /**
     * Captured once when the model is created; both the default filters and the fallbacks in
     * fetchDataFromApi use this moment, so a screen left open across a month boundary still
     * defaults to the month it was opened in.
     */
    private val currentMoment = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

    private val _reportPdfState = MutableStateFlow<ReportPdfState>(ReportPdfState.Idle)
    val reportPdfState = _reportPdfState.asStateFlow()
    /**
     * Starts as Loading so the UI shows progress before the first fetch ends; the query collector
     * in init relies on this Loading value to skip filtering while a fetch is running.
     */
    internal val _listStatus = MutableStateFlow<TelemedicineReportListStatus>(TelemedicineReportListStatus.Loading)
    val listStatus = _listStatus.asStateFlow()
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    /**
     * The defaults select the month and year of currentMoment, the SUMMARY category and an empty
     * search; a model created in month 3 therefore starts as MonthYear(3, current year),
     * Type(SUMMARY), Query("").
     */
    private val defaultFilters = setOf(
        TelemedicineReportFilter.MonthYear(
            month = currentMoment.month.number,
            year = currentMoment.year
        ),
        TelemedicineReportFilter.Type(ReportCategory.SUMMARY),
        TelemedicineReportFilter.Query("")
    )

    /**
     * Every reader takes only the first filter of each kind via firstOrNull, so the set is
     * expected to hold at most one MonthYear, one Type and one Query; any extra entry of the same
     * kind is ignored.
     */
    private val _filters = MutableStateFlow<Set<TelemedicineReportFilter>>(defaultFilters)
    val filter = _filters.asStateFlow()

    /**
     * Unfiltered items from the last successful retrieval for the current month and type; only
     * applyFilter reads them, and only a full fetch or a month/type change replaces them.
     */
    private var rawApiItems: List<TelemedicineReport> = emptyList()
    /**
     * Mirrors the Query filter so that fetchDataFromApi can apply the latest search text once its
     * data arrives; the query collector keeps it up to date.
     */
    private var query: String = _filters.value.filterIsInstance<TelemedicineReportFilter.Query>().firstOrNull()?.query ?: ""

    init {
        // The pair flow emits once at start with the default filters, which triggers the first
        // fetch. Because Query is not part of the pair, distinctUntilChanged stops search edits
        // from refetching, and collectLatest cancels a fetch still running when month or type
        // changes again.
        screenModelScope.launch {
            _filters.map { filters ->
                filters.filterIsInstance<TelemedicineReportFilter.MonthYear>().firstOrNull() to
                    filters.filterIsInstance<TelemedicineReportFilter.Type>().firstOrNull()
            }
                .distinctUntilChanged()
                .collectLatest { (dateFilter, typeFilter) ->
                    rawApiItems = emptyList()
                    // Clearing first means that if auto-generation fails, applyFilter works on an
                    // empty list instead of showing the previous month's or category's items.
                    fetchDataFromApi(dateFilter, typeFilter)
                }
        }

        // Reacts only to the search text; it never calls the API and works purely on the items
        // already cached.
        screenModelScope.launch {
            _filters.map { filters ->
                filters.filterIsInstance<TelemedicineReportFilter.Query>().firstOrNull()?.query ?: ""
            }
                .distinctUntilChanged()
                .collectLatest { newQuery ->
                    query = newQuery
                    // While a fetch is running, the fetch applies the current query itself when it
                    // ends, so the still-empty list never sets Empty over Loading.
                    if (_listStatus.value !is TelemedicineReportListStatus.Loading) {
                        applyFilter(newQuery)
                    }
                }
        }
    }

    /**
     * Runs in its own coroutine, separate from the filter collector, so it is not cancelled by
     * collectLatest and does not clear rawApiItems before fetching.
     */
    fun refresh() {
        screenModelScope.launch {
            _isRefreshing.update { true }
            val dateFilter = _filters.value.filterIsInstance<TelemedicineReportFilter.MonthYear>().firstOrNull()
            val typeFilter = _filters.value.filterIsInstance<TelemedicineReportFilter.Type>().firstOrNull()
            fetchDataFromApi(dateFilter, typeFilter)
            // Reached after every normal return of fetchDataFromApi, including its error paths,
            // because that method handles its own exceptions.
            _isRefreshing.update { false }
        }
    }

    /**
     * Fetches data from the API with selected filters.
     *
     * ## Process
     * 1. Executes a request to auto-generate reports for the selected year/month and
     *    current type view (Summary, Clinic, or Cardiologist). If it fails, the current
     *    items are re-filtered and the error is shown.
     * 2. A request to retrieve the reports for the current view.
     * 3. Stores the raw API response and applies the current query as an in-memory filter before updating UI.
     *
     * @param dateFilter The selected month/year filter.
     * @param typeFilter The selected report type.
     */
    private suspend fun fetchDataFromApi(
        dateFilter: TelemedicineReportFilter.MonthYear?,
        typeFilter: TelemedicineReportFilter.Type?
    ) {
        try {
            // Set first so the UI shows progress and the query collector holds back its own
            // filtering until this fetch ends.
            _listStatus.update { TelemedicineReportListStatus.Loading }

            // Missing month or year filters fall back to the moment the model was created.
            val year = dateFilter?.year ?: currentMoment.year
            val month = dateFilter?.month ?: currentMoment.month.number

            // A missing Type filter is treated as SUMMARY, matching the default filter set.
            val apiData = when (typeFilter?.category ?: ReportCategory.SUMMARY) {
                ReportCategory.SUMMARY -> {
                    val autoResponse = api.createTelemedicineCenterSummaryReviewsForTelemedicineCenter(
                        centerId = centerId,
                        year = year,
                        month = month
                    )
                    // Unlike the clinic and cardiologist branches, summary auto-generation errors
                    // emit no notification; they only set the list status.
                    autoResponse.error?.let {
                        logger.e { "Error to auto-generate reports. error: ${it.message}" }
                        // Re-filters the current rawApiItems (cleared when month or type changed),
                        // then immediately replaces the status, so only the error or NoInternet
                        // state is visible afterwards.
                        applyFilter(query)
                        // A NetworkError maps to NoInternet; every other API error shows its
                        // message.
                        if (it is ApiError.NetworkError) {
                            _listStatus.update { TelemedicineReportListStatus.NoInternet }
                        } else {
                            _listStatus.update { _ -> TelemedicineReportListStatus.Error(it.message) }
                        }
                        // Returning skips the retrieval call, so rawApiItems is left as it was and
                        // the error status remains.
                        return
                    }

                    val response = api.getTelemedicineCenterSummaryReviewsForTelemedicineCenter(
                        centerId,
                        DateRef(year, month)
                    )

                    // Success with reports yields the mapped list; an error with no usable success
                    // throws, and the catch below turns that into Error with this exception's
                    // message; with neither present, the empty list ends as the Empty status.
                    response.success?.reports?.map { TelemedicineReport.Summary(it) }
                        ?: response.error?.let { throw Exception("Failed to load Summary") }
                        ?: emptyList()
                }
                ReportCategory.CLINIC -> {
                    val autoResponse = api.createTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
                        centerId = centerId,
                        year = year,
                        month = month
                    )

                    // Only an EndpointError carrying a cause is inspected; a matching cause emits
                    // a user notification, and any other cause or error type emits none.
                    autoResponse.error?.let {
                        if (it is ApiError.EndpointError && it.cause != null) {
                            val errorEndpointResponse = it.cause
                            // The when has no else branch, so cause values other than the two
                            // listed are ignored here and handled only by the generic error block
                            // below.
                            when (errorEndpointResponse) {
                                CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse.OrganizationNotFound -> {
                                    emitNotification(TelemedicineReportsNotification.OrganizationNotFound)
                                }
                                CreateTelemedicineCenterReviewsPerOrganizationForTelemedicineCenterResponse.OrganizationNotPartTelemedicineCenter -> {
                                    emitNotification(TelemedicineReportsNotification.OrganizationNotPartTelemedicineCenter)
                                }
                            }
                        }
                    }

                    // Runs after the notification block above, so a known endpoint error yields
                    // both a notification and an error status; the list keeps the current
                    // rawApiItems, re-filtered with the current query, before the status is
                    // overwritten.
                    autoResponse.error?.let {
                        logger.e { "Error to auto-generate reports. error: ${it.message}" }
                        applyFilter(query)
                        if (it is ApiError.NetworkError) {
                            _listStatus.update { TelemedicineReportListStatus.NoInternet }
                        } else {
                            _listStatus.update { _ -> TelemedicineReportListStatus.Error(it.message) }
                        }
                        return
                    }

                    val response = api.getTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
                        centerId = centerId,
                        year = year,
                        month = month
                    )

                    // Same outcome rules as the summary branch: mapped reports, a thrown exception
                    // when only an error is present, or an empty list.
                    response.success?.reports?.map { TelemedicineReport.Clinic(it) }
                        ?: response.error?.let { throw Exception("Failed to load Clinics") }
                        ?: emptyList()
                }
                ReportCategory.CARDIOLOGIST -> {
                    val autoResponse = api.createTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
                        centerId = centerId,
                        year = year,
                        month = month
                    )

                    // Mirrors the clinic branch with the cardiologist-specific causes; the generic
                    // error block that follows still logs, re-filters and sets the error status.
                    autoResponse.error?.let {
                        if (it is ApiError.EndpointError && it.cause != null) {
                            val errorEndpointResponse = it.cause
                            when (errorEndpointResponse) {
                                CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse.CardiologistNotPartTelemedicineCenter -> {
                                    emitNotification(TelemedicineReportsNotification.CardiologistNotPartTelemedicineCenter)
                                }
                                CreateTelemedicineCenterReviewsPerCardiologistForTelemedicineCenterResponse.CardiologistNotFound -> {
                                    emitNotification(TelemedicineReportsNotification.CardiologistNotFound)
                                }
                            }
                        }
                    }

                    autoResponse.error?.let {
                        logger.e { "Error to auto-generate reports. error: ${it.message}" }
                        applyFilter(query)
                        if (it is ApiError.NetworkError) {
                            _listStatus.update { TelemedicineReportListStatus.NoInternet }
                        } else {
                            _listStatus.update { _ -> TelemedicineReportListStatus.Error(it.message) }
                        }
                        return
                    }

                    val response = api.getTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(
                        centerId = centerId,
                        year = year,
                        month = month
                    )

                    // Same outcome rules as the other branches, wrapping each report as a
                    // Cardiologist item.
                    response.success?.reports?.map { TelemedicineReport.Cardiologist(it) }
                        ?: response.error?.let { throw Exception("Failed to load Cardiologists") }
                        ?: emptyList()
                }
            }

            // Only a completed retrieval replaces the cache; the current query is then applied, so
            // a search typed during loading takes effect here.
            rawApiItems = apiData
            applyFilter(query)

        } catch (e: Exception) {
            // Catches exceptions thrown by the retrieval branches and by the API calls;
            // IOException is shown as NoInternet, anything else as Error, whose message may be
            // null.
            logger.e(e) { "Error fetching data from API" }
            if (e is IOException) {
                _listStatus.update { TelemedicineReportListStatus.NoInternet }
            } else {
                _listStatus.update { TelemedicineReportListStatus.Error(e.message) }
            }
        }
    }

    /**
     * Applies client-side filter to raw API data.
     * Filters by Cardiologist name or Clinic/Organization name; summaries are always kept.
     */
    private fun applyFilter(query: String) {
        // A query of only spaces counts as blank and keeps every item.
        val filtered = if (query.isBlank()) {
            rawApiItems
        } else {
            // Summary rows always pass, so a search never hides the summary view; cardiologist and
            // clinic rows whose name is null never match.
            rawApiItems.filter { item ->
                when (item) {
                    is TelemedicineReport.Summary -> true
                    is TelemedicineReport.Cardiologist -> {
                        item.item.cardiologistName?.containsNormalized(query) == true
                    }
                    is TelemedicineReport.Clinic -> {
                        item.item.organizationName?.containsNormalized(query) == true
                    }
                }
            }
        }

        // An empty result, whether from no data or from the search, is reported as Empty rather
        // than as Success with an empty list.
        if (filtered.isEmpty()) {
            _listStatus.update { TelemedicineReportListStatus.Empty }
        } else {
            _listStatus.update { TelemedicineReportListStatus.Success(filtered) }
        }
    }

    /**
     * Replaces the whole set. If the new set omits Query, the search resets to blank; omitting
     * MonthYear or Type changes the collected pair to null and triggers a refetch with the
     * fallbacks.
     */
    fun changeFilter(newFilters: Set<TelemedicineReportFilter>) {
        _filters.update { newFilters }
    }

    fun changeQuery(newQuery: String) {
        // Keeps month and type unchanged, so only the query collector reacts and no refetch
        // happens.
        val currentFilters = _filters.value.filterNot {
            it is TelemedicineReportFilter.Query
        }.toSet()
        _filters.update { currentFilters + TelemedicineReportFilter.Query(newQuery) }
    }

    fun downloadReport(url: String, destination: Path) {
        // A blank URL is ignored without any state change or notification.
        if (url.isBlank()) return
        // Ignores the call while a previous download is still in the Generating state.
        if (_reportPdfState.value is ReportPdfState.Generating) return

        // Runs on the IO dispatcher because both the HTTP request and the file write block.
        screenModelScope.launch(Dispatchers.IO) {
            try {
                _reportPdfState.update { ReportPdfState.Generating }
                logger.d { "Downloading report from $url to $destination" }

                val response = httpClient.get(urlString = url)

                // The whole body is read into memory before writing; a non-success HTTP status
                // is treated as a download failure.
                if (!response.status.isSuccess()) {
                    throw Exception("Download failed with status ${response.status}")
                }
                val bytes = response.readRawBytes()
                // The okio sink is buffered and closed by use, which flushes the bytes to
                // destination before the file is opened.
                appSettings.fileSystem.sink(destination).buffer().use { sink ->
                    sink.write(bytes)
                }

                // Set before opening, so a later failure to open leaves the state at Generated and
                // is reported only by the FailedToOpenReportPdf notification.
                _reportPdfState.update { ReportPdfState.Generated }
                logger.d { "Download finished. Trying to open the file..." }

                // A separate try keeps open failures out of the outer catch, so a file that was
                // saved is not reported as a failed download.
                try {
                    resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                        path = destination,
                        tempFolder = appSettings.tempData,
                        fileSystem = appSettings.fileSystem
                    )
                    emitNotification(TelemedicineReportsNotification.GeneratedReportPdf)
                } catch (openError: Exception) {
                    logger.e(openError) { "Failed to open the file in path: $destination" }
                    emitNotification(TelemedicineReportsNotification.FailedToOpenReportPdf)
                }

            } catch (e: Exception) {
                // Covers the request, the status check and the file write; a missing exception
                // message becomes "Unknown error" in the Error state.
                logger.e(e) { "Failed to download the report: ${e.message}" }
                _reportPdfState.update { ReportPdfState.Error(e.message ?: "Unknown error") }
                emitNotification(TelemedicineReportsNotification.FailedToDownloadReportPdf)
            }
        }
    }
}
