/*
 * Loads one organization's monthly telemedicine-review report from the cloud API, asks the server
 * to generate it when it is missing or its data changed, and publishes the result to the screen as
 * state flows. Two collectors started in init watch the filter set. A change of month or year
 * reruns loadData, while a change of the text query reruns the local filter over the exam list
 * cached in rawApiItems. loadData stores the raw report, its URL and the exams, then calls
 * applyFilter, which sets listStatus to Success or Empty. downloadReport is separate: it fetches a
 * PDF over HTTP to a local path, opens it and reports the outcome through reportPdfState and
 * notifications.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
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
import vet.inpulse.app.root.viewModels.telemedControl.PdfReportNotification
import vet.inpulse.app.root.viewModels.telemedControl.ReportPdfState
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.DateRef
import vet.inpulse.core.client.apis.incloud.ExamPerCentralDTO
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.TelemedicineReviewDTO
import vet.inpulse.shared.utils.containsNormalized

/**
 * Bound to a single orgId for its whole life; notifications about the PDF flow are emitted through
 * the delegated DefaultNotificationProducer.
 */
class OrganizationReportDetailViewModel(private val orgId: Uuid) : ScreenModel, KoinComponent,
    NotificationProducer<PdfReportNotification> by DefaultNotificationProducer<PdfReportNotification>() {
    val api: IncloudApi by inject<IncloudApi>()
    private val httpClient: HttpClient by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val appSettings: InpulseSettings by inject()
    private val logger = appLogModule.getLogger(this::class)
    /**
     * Computed once at construction, so the default filter and the fallback month in loadData stay
     * at the creation month even if the model outlives a month boundary.
     */
    private val currentMoment = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

    /**
     * Starts at Loading; loadData sets Loading, NoInternet or Error, and applyFilter sets Success
     * or Empty.
     */
    internal val _listStatus =
        MutableStateFlow<OrganizationReportDetailStatus>(OrganizationReportDetailStatus.Loading)
    val listStatus = _listStatus.asStateFlow()

    // Armazena os dados brutos do relatório atual (ReportData)
    private val _uiState = MutableStateFlow<TelemedicineReviewDTO?>(null)
    val uiState: StateFlow<TelemedicineReviewDTO?> = _uiState.asStateFlow()

    private val _reportUrl = MutableStateFlow<String?>(null)
    val reportUrl = _reportUrl.asStateFlow()

    private val _reportPdfState = MutableStateFlow<ReportPdfState>(ReportPdfState.Idle)
    val reportPdfState = _reportPdfState.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing = _isRefreshing.asStateFlow()

    // Estados dos Filtros
    private val defaultFilters = setOf(
        OrganizationReportDetailFilter.MonthYear(
            month = currentMoment.month.number, year = currentMoment.year,
        ), OrganizationReportDetailFilter.Query("")
    )

    /**
     * Starts with a MonthYear for the current month and an empty Query. Each filter type is read
     * with firstOrNull, so a missing MonthYear falls back to the current month and a missing Query
     * acts as an empty string.
     */
    private val _filters = MutableStateFlow(defaultFilters)
    val filter = _filters.asStateFlow()

    // Armazena a lista bruta sem filtro de texto
    private var rawApiItems: List<ExamPerCentralDTO> = emptyList()

    // Controle do último mês onde validamos a verificação de relatórios
    private var lastSavedDateRef: DateRef? = null

    /**
     * Together with lastSavedDateRef, this keeps the reportData from the last successful load so
     * the next load of the same month can tell whether the server data changed.
     */
    private var lastSavedReportData: TelemedicineReviewDTO? = null

    /**
     * Reloads the currently selected month with isRefresh set, so listStatus is not reset to
     * Loading and the list stays visible while isRefreshing is true; loadData reports API failures
     * through listStatus instead of throwing them here.
     */
    fun refresh() {
        screenModelScope.launch {
            _isRefreshing.update { true }
            val currentFilter = _filters.value.filterIsInstance<OrganizationReportDetailFilter.MonthYear>().firstOrNull()
            loadData(dateFilter = currentFilter, isRefresh = true)
            _isRefreshing.update { false }
        }
    }

    // --- Inicialização (Setup Flows) ---
    init {
        // Because the StateFlow replays its value, this also triggers the first load on creation.
        // distinctUntilChanged stops query-only edits from refetching, and collectLatest cancels
        // an in-flight load when the month changes again.
        screenModelScope.launch {
            _filters
                .map { filters -> filters.filterIsInstance<OrganizationReportDetailFilter.MonthYear>().firstOrNull() }
                .distinctUntilChanged()
                .collectLatest { dateFilter -> loadData(dateFilter = dateFilter, isRefresh = false) }
        }

        // Sends each distinct query string to ApplyQueryFilter built with this view model;
        // collectLatest cancels handling of an older query when a newer one arrives.
        screenModelScope.launch {
            _filters
                .map { filters ->
                    filters.filterIsInstance<OrganizationReportDetailFilter.Query>().firstOrNull()?.query ?: ""
                }
                .distinctUntilChanged()
                .collectLatest(ApplyQueryFilter(this@OrganizationReportDetailViewModel))
        }
    }

    // --- Carregamento da API ---
    internal suspend fun loadData(dateFilter: OrganizationReportDetailFilter.MonthYear?, isRefresh: Boolean) {
        // On a refresh the current status is kept, so the screen does not flash a loading state.
        if(!isRefresh) {
            _listStatus.update { OrganizationReportDetailStatus.Loading }
        }

        // A null filter means the current month, as captured in currentMoment.
        val year = dateFilter?.year ?: currentMoment.year
        val month = dateFilter?.month ?: currentMoment.month.number
        val dateRef = DateRef(year = year, month = month)

        try {
            // Fazemos a primeira busca na API de sempre
            var res = api.getTelemedicineCenterReviewsForOrganization(
                organizationId = orgId, dateRef = dateRef
            )

            var currentReports = res.success?.reports ?: emptyList()

            // RESOLVE DE ERRO NO PRIMEIRO GET
            res.error?.let { error ->
                logger.e { "Error on initial get: ${error.message}" }
                // The early return leaves uiState, reportUrl, rawApiItems and the saved month and
                // data from the previous load unchanged.
                if (error is ApiError.NetworkError) {
                    _listStatus.update { OrganizationReportDetailStatus.NoInternet }
                } else {
                    _listStatus.update {
                        OrganizationReportDetailStatus.Error(
                            error.message
                        )
                    }
                }
                return
            }

            // Pegamos os dados de dentro do reportData do primeiro item
            val fetchedData = currentReports.firstOrNull()?.reportData

            // Verificamos se a lista está vazia ou se algum reportUrl está nulo/vazio
            val needsCreation = currentReports.isEmpty() || currentReports.any { it.reportUrl.isNullOrBlank() }

            // Example: if March was loaded with data A and a later load of March fetches B,
            // isSameMonth and changedData are true and generation runs again. The first load of
            // any month gives false because lastSavedDateRef differs or is null.
            val isSameMonth = (lastSavedDateRef == dateRef)

            val changedData = isSameMonth && (lastSavedReportData != null) && (lastSavedReportData != fetchedData)

            // A condição é satisfeita se precisar criar OU se os dados recém consultados mudaram em memória
            val shouldCreate = needsCreation || changedData

            if (!shouldCreate) {
                logger.d { "Report already exists and reportUrl is valid. Skipping creation!" }
            } else {
                // DISPARA A CRIAÇÃO
                logger.d { "Missing reportUrl or empty list. Triggering creation..." }
                val createRes =
                    api.createTelemedicineCenterReviewsForOrganization(orgId, year, month)

                // A failed creation is only logged; the second GET still runs so any existing
                // reports can still be shown.
                createRes.error?.let { createErr ->
                    // Apenas loga o erro, não redireciona o fluxo pra fora aqui
                    logger.e { "Error to auto-generate reports. Error: ${createErr.message}" }
                }

                // Pega a lista atualizada após a tentativa de criação.
                // Isso garante que, se a criação falhou, a tela vai receber os dados antigos (se existirem).
                res = api.getTelemedicineCenterReviewsForOrganization(
                    organizationId = orgId,
                    dateRef = dateRef,
                )
                // If the second response has no success body, the list from the first GET is kept.
                // An error in that response still ends the load below.
                currentReports = res.success?.reports ?: currentReports

                // Trata erros deste segundo get
                res.error?.let { error ->
                    logger.e { "Error to get reports after generation: ${error.message}" }
                    if (error is ApiError.NetworkError) {
                        _listStatus.update { OrganizationReportDetailStatus.NoInternet }
                    } else {
                        _listStatus.update {
                            OrganizationReportDetailStatus.Error(
                                error.message
                            )
                        }
                    }
                    return
                }
            }

            // These are written only on paths that reach success, so an error return leaves the
            // comparison baseline as it was.
            lastSavedDateRef = dateRef
            // This takes the first report even when its reportData is null, while targetReport
            // below takes the first report with data. With reports [no data, data X], the saved
            // value is null, so the next same-month load cannot set changedData.
            lastSavedReportData = currentReports.firstOrNull()?.reportData

            // SUCESSO: Preenche a tela com os dados da lista retornada (seja a original ou a nova pós-geração)
            val targetReport = currentReports.firstOrNull { it.reportData != null }

            if (targetReport != null) {
                val reportData = targetReport.reportData
                _uiState.update { reportData }
                _reportUrl.update { targetReport.reportUrl }
                // A report whose reportData has null exams yields an empty cache, which
                // applyFilter turns into Empty.
                rawApiItems = reportData?.exams ?: emptyList()
            } else {
                // Se ele tentou criar e falhou, OU se a API realmente não tem dados pra esse mês
                _uiState.update { null }
                _reportUrl.update { null }
                rawApiItems = emptyList()
            }

            // Aplica a filtragem local baseada no que veio no rawApiItems
            val currentQuery =
                _filters.value.filterIsInstance<OrganizationReportDetailFilter.Query>()
                    .firstOrNull()?.query ?: ""
            // The filter uses the query current at this moment, so a query typed during the
            // network calls is applied to the new data.
            applyFilter(query = currentQuery)

        } catch (e: Exception) {
            // Exceções inesperadas; IOException indica falta de conexão
            logger.e(e) { "Error fetching data from API" }
            // Exceptions not reported through ApiError land here. IOException maps to NoInternet
            // and anything else to Error with the exception's message.
            if (e is IOException) {
                _listStatus.update { OrganizationReportDetailStatus.NoInternet }
            } else {
                _listStatus.update { OrganizationReportDetailStatus.Error(e.message) }
            }
        }
    }

    /**
     * Replaces the whole set. A different MonthYear triggers a reload, and a set without a Query
     * clears the text filter.
     */
    fun changeFilter(newFilters: Set<OrganizationReportDetailFilter>) {
        _filters.update { newFilters }
    }

    fun changeQuery(newQuery: String) {
        // Keeps every non-Query filter and swaps in the new Query, so the set holds exactly one
        // Query afterwards and the month collector sees no change.
        val currentSet = _filters.value.filterNot { it is OrganizationReportDetailFilter.Query }.toSet()
        _filters.update { currentSet + OrganizationReportDetailFilter.Query(newQuery) }
    }

    // --- Lógica Local (Filtro de Texto) ---
    // Filtra a lista que já está na memória (rawApiItems)
    internal fun applyFilter(query: String) {
        // A query of only whitespace counts as blank and returns every cached exam.
        val filteredList = if (query.isBlank()) {
            rawApiItems
        } else {
            rawApiItems.filter { examItem ->
                val matchName = examItem.patientName.containsNormalized(query)
                val matchOrg = examItem.organizationName.containsNormalized(query)
                // Null owner, responsible or cardiologist fields count as no match instead of
                // failing.
                val matchOwner = examItem.ownerName?.let { it.containsNormalized(query) } ?: false
                val matchResponsible = examItem.responsible?.let { it.containsNormalized(query) } ?: false
                val matchCardiologist = examItem.cardiologist?.let { it.containsNormalized(query) } ?: false
                matchName || matchOwner || matchResponsible || matchCardiologist || matchOrg
            }
        }

        // Empty covers both a query with no hits and a month with no exams at all.
        if (filteredList.isEmpty()) {
            _listStatus.update { OrganizationReportDetailStatus.Empty }
        } else {
            _listStatus.update { OrganizationReportDetailStatus.Success(filteredList) }
        }
    }

    // --- PDF ---
    fun downloadReport(url: String, destination: Path){
        // A blank URL is ignored, as is a call made while a download is already in the Generating
        // state.
        if (url.isNotBlank() && _reportPdfState.value !is ReportPdfState.Generating) {
            screenModelScope.launch(Dispatchers.IO) {
                _reportPdfState.update { ReportPdfState.Generating }
                try {
                    logger.d { "Downloading report from $url to $destination" }
                    // Any non-success HTTP status is turned into an IOException, so it follows the
                    // same failure path as a network error.
                    val httpRes = httpClient.prepareGet(url).execute()
                    // The whole body is read into memory before writing. A non-success HTTP status
                    // is treated as a download failure.
                    if (!httpRes.status.isSuccess()) {
                        throw IOException("HTTP status ${httpRes.status.value}")
                    }
                    val bytes = httpRes.readRawBytes()
                    appSettings.fileSystem.sink(destination).buffer().use { sink ->
                        sink.write(bytes)
                    }
                    // The state is set to Generated before the file is opened, so a failure to
                    // open keeps Generated and only emits FailedToOpenPdfReportPdf.
                    _reportPdfState.update { ReportPdfState.Generated }
                    logger.d { "Download finished. Trying to open the file..." }
                    try {
                        resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                            path = destination,
                            tempFolder = appSettings.tempData,
                            fileSystem = appSettings.fileSystem
                        )
                        emitNotification(PdfReportNotification.GeneratedPdfReportPdf)
                    } catch (e: Exception) {
                        logger.e(e) { "Failed to open the file in path: $destination" }
                        emitNotification(PdfReportNotification.FailedToOpenPdfReportPdf)
                    }
                } catch (e: Exception) {
                    logger.e(e) { "Failed to download the report: ${e.message}" }
                    // Any failure in the request, the read or the write ends here. The state gets
                    // the exception message, or "Unknown error" when the message is null, and the
                    // failed-download notification is emitted.
                    _reportPdfState.update { ReportPdfState.Error(e.message ?: "Unknown error") }
                    emitNotification(PdfReportNotification.FailedToDownloadPdfReportPdf)
                }
            }
        }
    }
}
