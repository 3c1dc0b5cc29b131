/*
 * Loads one month's telemedicine review report for a center, keeps the entry whose cardiologist or
 * organization id equals targetId, and exposes its data, report URL, a searchable exam list and a
 * PDF download state as StateFlows. On creation one coroutine fetches the report; the
 * category-specific fetch writes the report data and URL and returns the exams, which are stored
 * unfiltered and then passed through the current search query into the list status. A second
 * coroutine watches the filter set, which changeQuery rewrites, and reruns the same filtering once
 * loading has ended. downloadReport separately saves the PDF to a path, opens it and reports the
 * outcome through notifications.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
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
import vet.inpulse.core.client.apis.incloud.ExamPerCentralDTO
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized
import kotlin.uuid.Uuid

/**
 * ViewModel responsible for managing the state of the Telemedicine Report Detail screen.
 *
 * This class handles the retrieval of report data (from API), manages the local search query state
 * and implements the local filtering logic.
 *
 * It supports different report categories (Cardiologist or Clinic) and performs data cleaning
 * to ensure consistent display of exam details.
 */
class TelemedicineReportDetailViewModel(
    private val centerId: Uuid,
    private val targetId: Uuid,
    private val year: Int,
    private val month: Int,
    private val category: ReportCategory
) :
    ScreenModel,
    KoinComponent,
    NotificationProducer<PdfReportNotification> by DefaultNotificationProducer<PdfReportNotification>() {

    val api: IncloudApi by inject()
    private val httpClient: HttpClient by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val appSettings: InpulseSettings by inject()
    private val logger: LoggerInterface = appLogModule.getLogger(this::class)

    private val _uiState = MutableStateFlow<TelemedicineReviewDTO?>(null)
    val uiState: StateFlow<TelemedicineReviewDTO?> = _uiState.asStateFlow()

    private val _reportUrl = MutableStateFlow<String?>(null)
    val reportUrl: StateFlow<String?> = _reportUrl.asStateFlow()

    private val _reportPdfState = MutableStateFlow<ReportPdfState>(value = ReportPdfState.Idle)
    val reportPdfState:StateFlow<ReportPdfState> = _reportPdfState.asStateFlow()

    private val _listStatus = MutableStateFlow<ReportDetailListStatus>(value = ReportDetailListStatus.Loading)
    val listStatus: StateFlow<ReportDetailListStatus> = _listStatus.asStateFlow()

    /**
     * A single empty Query filter, which maps to a blank query, so the first filter pass after the
     * fetch shows every exam.
     */
    private val defaultFilters =
        setOf(TelemedicineReportDetailFilter.Query(""))
    private val _filters = MutableStateFlow<Set<TelemedicineReportDetailFilter>>(
        defaultFilters
    )
    val filter = _filters.asStateFlow()

    /**
     * Unfiltered exams from the last fetch; applyFilter always filters from this list, so clearing
     * the query brings back the full list without another API call.
     */
    private var rawApiItems: List<ExamPerCentralDTO> = emptyList()

    /**
     * Two independent coroutines: the fetch and the query collector. While the fetch is running
     * the collector leaves the status at Loading; the fetch applies the current query when it ends.
     */
    init {
        screenModelScope.launch {
            fetchDataFromApi()
        }

        screenModelScope.launch {
            // Takes the text of the first Query filter, or "" when there is none, and drops
            // repeats of the same text. The initial "" arrives while the status is still Loading
            // and is skipped; the fetch applies it instead.
            _filters
                .map { filters ->
                    filters.filterIsInstance<TelemedicineReportDetailFilter.Query>()
                        .firstOrNull()?.query ?: ""
                }
                .distinctUntilChanged()
                .collectLatest { query ->
                    if (_listStatus.value !is ReportDetailListStatus.Loading) applyFilter(query)
                }
        }
    }

    private suspend fun fetchDataFromApi() {
        // Marks the list as loading so the query collector leaves filtering to this method until
        // it ends.
        _listStatus.update {ReportDetailListStatus.Loading}

        try {
            val items = when (category) {
                ReportCategory.CARDIOLOGIST ->
                    fetchCardiologistReport()

                ReportCategory.CLINIC ->
                    fetchClinicReport()

                else -> emptyList()
            }

            rawApiItems = items

            // The query is read after the request returns, so text typed while loading, which the
            // collector skipped, is still applied.
            val currentQuery = _filters.value
                .filterIsInstance<TelemedicineReportDetailFilter.Query>()
                .firstOrNull()?.query ?: ""

            applyFilter(currentQuery)

        } catch (e: Exception) {
            // Exceptions from the API calls or the filtering end here; the Error status carries
            // the exception message, which may be null.
            logger.e(e) { "Error fetching data from API" }
            _listStatus.update { ReportDetailListStatus.Error(e.message) }
        }
    }

    private suspend fun fetchCardiologistReport(): List<ExamPerCentralDTO> {
        val resultResponse =
            api.getTelemedicineCenterReviewsPerCardiologistForTelemedicineCenter(centerId, year, month)

        // A response with no success value gives an empty list through orEmpty, and any error
        // value is only logged afterwards in also, so a failed call ends as Empty rather than
        // Error.
        return resultResponse.success?.let { response ->
            val report = response.reports.find { it.cardiologistId == targetId }
            if (report != null) {
                val rawData = report.reportData
                val fixedCardiologist = report.cardiologistName

                // Exams without a cardiologist get the report's cardiologist name
                val fixedData =
                    if (rawData != null && !fixedCardiologist.isNullOrBlank()) {
                        val fixedExams = rawData.exams.map { exam ->
                            if (exam.cardiologist.isNullOrBlank()) {
                                exam.copy(cardiologist = fixedCardiologist)
                            } else {
                                exam
                            }
                        }
                        rawData.copy(exams = fixedExams)
                    } else {
                        rawData
                    }

                // The patched data is published, so the screen header and the list show the same
                // cardiologist names.
                _uiState.update { fixedData }
                _reportUrl.update { report.reportUrl }

                // Returns null when the report has no data, which orEmpty turns into an empty
                // list.
                fixedData?.exams
            } else {
                // No entry for targetId in that month leaves uiState and reportUrl unchanged and
                // yields no exams.
                logger.w {
                    "Report by cardiologists $targetId not found."
                }
                null
            }
        }.orEmpty().also {
            resultResponse.error?.let {
                logger.e { "Error to search cardiologist report: ${it.message}" }
            }
        }
    }

    private suspend fun fetchClinicReport(): List<ExamPerCentralDTO> {
        val resultResponse =
            api.getTelemedicineCenterReviewsPerOrganizationForTelemedicineCenter(
                centerId,
                year,
                month,
            )
        // Same flow as the cardiologist report, matched on organizationId and without filling in
        // missing cardiologist names.
        return resultResponse.success?.let { response ->
            val report = response.reports.find { it.organizationId == targetId }
            if (report != null) {
                _uiState.update { report.reportData }
                _reportUrl.update { report.reportUrl }
                report.reportData?.exams
            } else {
                logger.w {
                    "Report by clinic $targetId not found."
                }
                null
            }
        }.orEmpty().also {
            resultResponse.error?.let {
                logger.e { "Error to search clinic report: ${it.message}" }
            }
        }
    }

    /**
     * A blank query, including one of only spaces, keeps every exam; otherwise an exam stays when
     * its patient or organization name, or any of its owner, responsible or cardiologist values
     * that are not null, matches through containsNormalized.
     */
    private fun applyFilter(query: String) {
        val filteredList =
            if (query.isBlank()) {
                rawApiItems
            } else {
                rawApiItems.filter { exam ->
                    val patientMatches = exam.patientName.containsNormalized(query)
                    val organizationMatches = exam.organizationName.containsNormalized(query)
                    val ownerMatches = exam.ownerName?.let { it.containsNormalized(query) } ?: false
                    val responsibleMatches = exam.responsible?.let { it.containsNormalized(query) } ?: false
                    val cardiologistMatches = exam.cardiologist?.let { it.containsNormalized(query) } ?: false

                    patientMatches || ownerMatches || responsibleMatches
                            || cardiologistMatches || organizationMatches
                }
            }
        // For example, three fetched exams with only one matching give Success with that one exam;
        // no matches, or no exams at all, give Empty.
        if (filteredList.isEmpty()) {
            _listStatus.update { ReportDetailListStatus.Empty }
        } else {
            _listStatus.update { ReportDetailListStatus.Success(filteredList) }
        }
    }

    fun changeQuery(newQuery: String) {
        // Drops any existing Query before adding the new one, so the set holds at most one Query
        // while other filter types are kept.
        val currentFilters = _filters.value.filter { it !is TelemedicineReportDetailFilter.Query }.toSet()
        _filters.update { currentFilters + TelemedicineReportDetailFilter.Query(newQuery) }
    }

    fun downloadReport(
        url: String,
        destination: Path,
    ) {
        // Ignores a blank URL and calls made while the current state is Generating.
        if (url.isNotBlank() && _reportPdfState.value !is ReportPdfState.Generating) {
            screenModelScope.launch(Dispatchers.IO) {
                _reportPdfState.update { ReportPdfState.Generating }
                try {
                    logger.d {
                        "Downloading report from $url to $destination"
                    }
                    val httpResponse: HttpResponse = httpClient.get(url)
                    // A non-success HTTP status is turned into an exception so it takes the same
                    // error path as a network failure.
                    if (!httpResponse.status.isSuccess()) {
                        throw Exception("Download failed with status ${httpResponse.status}")
                    }
                    // The whole body is read into memory and written in one go; use closes the
                    // sink even if the write throws.
                    val bytes = httpResponse.readRawBytes()
                    appSettings.fileSystem.sink(destination).buffer().use { it.write(bytes) }
                    // Generated is set before the file is opened, so a later failure to open
                    // leaves this state and only emits the open-failure notification.
                    _reportPdfState.update { ReportPdfState.Generated }

                    logger.d {
                        "Download finished. Trying to open the file..."
                    }
                    // Kept apart from the download try so an open failure is not reported as a
                    // failed download.
                    try {
                        resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                            destination,
                            appSettings.tempData,
                            appSettings.fileSystem,
                        )
                        emitNotification(PdfReportNotification.GeneratedPdfReportPdf)
                    } catch (e: Exception) {
                        logger.e(e) {
                            "Failed to open the file in path: $destination"
                        }
                        emitNotification(PdfReportNotification.FailedToOpenPdfReportPdf)
                    }
                } catch (e: Exception) {
                    logger.e(e) { "Failed to download the report: ${e.message}" }
                    // Falls back to "Unknown error" when the exception has no message, then
                    // notifies the screen of the failed download.
                    _reportPdfState.update { ReportPdfState.Error(e.message ?: "Unknown error") }
                    emitNotification(PdfReportNotification.FailedToDownloadPdfReportPdf)
                }
            }
        }
    }
}
