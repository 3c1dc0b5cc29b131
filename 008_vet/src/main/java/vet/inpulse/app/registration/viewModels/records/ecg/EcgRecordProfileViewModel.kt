/*
 * Backs an ECG record profile screen. It mirrors the stored record into editable state flows and
 * detects unsaved edits by comparing them with the loaded entity. It saves and deletes through the
 * database, and reacts to picks from other screens that arrive on the event bus. Before an
 * analysis starts or a PDF is built, it downloads the record data and the report's analysis. The
 * init block must start the collectors so that reports, remote requests and the loaded record stay
 * current. loadRecord fills the editable fields only on the first load, and createEntityFromFields
 * merges them back onto the loaded entity.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import okio.Path
import okio.buffer
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysis.ecg.services.repository.OrganizationEcgAnalysisRepository
import vet.inpulse.app.registration.viewModels.records.BaseRecordProfileViewModel
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.OrganizationObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.waitBuildPdfFinished
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.app.shared.utils.toPatientItem
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.chat.client.StreamChatClient
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.converters.toTelemedicineReportRequest
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.toUuid

/**
 * Each editable field is a private MutableStateFlow paired with a read-only StateFlow. The change
 * functions write the private flow, and createEntityFromFields reads the public one, so both
 * always see the same value.
 */
class EcgRecordProfileViewModel(
    id: Uuid
) : BaseRecordProfileViewModel<EcgRecordNotification, EcgRecordProfileValidationState, EcgRecord>(id) {

    /**
     * These are Koin lazy injections, so each dependency is resolved on first use rather than at
     * construction.
     */
    private val analysisDownloader: OrganizationObjectStorageEcgAnalysisDownloader by inject()
    private val analysisStarter: EcgAnalysisStarter by inject()
    private val streamChatClient: StreamChatClient by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val api: IncloudApi by inject()
    private val authManager: AuthenticationManager by inject()
    private val httpClient: HttpClient by inject()

    override val validationState: MutableStateFlow<EcgRecordProfileValidationState> =
        MutableStateFlow(EcgRecordProfileValidationState)

    /**
     * Null means no custom reference code. createEntityFromFields then derives a default from the
     * record start, and changeRefCode stores blank input as null for the same reason.
     */
    private val _refCode: MutableStateFlow<String?> = MutableStateFlow(null)
    val refCode: StateFlow<String?> = _refCode.asStateFlow()

    private val _comments: MutableStateFlow<String> = MutableStateFlow("")
    val comments: StateFlow<String> = _comments.asStateFlow()

    private val _drugs: MutableStateFlow<String> = MutableStateFlow("")
    val drugs: StateFlow<String> = _drugs.asStateFlow()

    private val _selectedRequestor: MutableStateFlow<Veterinarian?> = MutableStateFlow(null)
    val selectedRequestor: StateFlow<Veterinarian?> = _selectedRequestor.asStateFlow()

    /**
     * Shows an empty string while no requestor is selected. Eager sharing keeps the value current
     * even before anyone collects it.
     */
    val requestorName: StateFlow<String> = _selectedRequestor.map { it?.name ?: "" }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = ""
    )

    private val _remoteReports: MutableStateFlow<List<TelemedicineReportRequest>> =
        MutableStateFlow(emptyList())
    val remoteReports: StateFlow<List<TelemedicineReportRequest>> = _remoteReports.asStateFlow()

    private val _localReports: MutableStateFlow<List<EcgReportItem>> = MutableStateFlow(emptyList())
    val localReports: StateFlow<List<EcgReportItem>> = _localReports.asStateFlow()

    private val _canAcquire: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val canAcquire: StateFlow<Boolean> = _canAcquire.asStateFlow()

    private val _canStartAnalysis: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val canStartAnalysis: StateFlow<Boolean> = _canStartAnalysis.asStateFlow()

    private val _syncError: MutableStateFlow<String?> = MutableStateFlow(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    private val _hasUnreadMessages: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val hasUnreadMessages: StateFlow<Boolean> = _hasUnreadMessages.asStateFlow()

    /**
     * Keyed by ECG report id. It is filled only while downloadRecordDataAndAnalysis waits for an
     * analysis download.
     */
    private val analysesDownloadProgress: MutableStateFlow<Map<Uuid, SyncDownloadProgress>> =
        MutableStateFlow(emptyMap())
    /**
     * The record data progress is added last under the record's own id, so it overrides any
     * analysis entry with the same key. Example: analyses {r1: P1} and data progress D give {r1:
     * P1, id: D}.
     */
    val downloadsProgresses: StateFlow<Map<Uuid, SyncDownloadProgress>> = combine(
        dataDownloadProgress,
        analysesDownloadProgress
    ) { dataProgress, analysesProgress ->
        analysesProgress + (id to dataProgress)
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = emptyMap()
    )

    /**
     * Latest PDF build state per report id, written for every state that buildEcgReportPdf's build
     * flow emits.
     */
    private var _reportsPdfStates: MutableStateFlow<Map<Uuid, EcgReportPdfState>> =
        MutableStateFlow(emptyMap())
    var reportsPdfStates: StateFlow<Map<Uuid, EcgReportPdfState>> = _reportsPdfStates.asStateFlow()

    val cancelReasonMinimumLength = 10

    private val _cancelingRemoteReportRequest: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val cancelingRemoteReportRequest: StateFlow<Boolean> = _cancelingRemoteReportRequest.asStateFlow()

    /**
     * patientHasNoSpecies is also true when no patient is selected, because it?.species is then
     * null. A null patient therefore yields patientEmpty = true and patientHasNoSpecies = true.
     */
    val requestReportValidationState: StateFlow<EcgReportRequestValidationState> =
        selectedPatient.map {
            EcgReportRequestValidationState(
                patientEmpty = it == null,
                patientHasNoSpecies = it?.species == null
            )
        }.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = EcgReportRequestValidationState()
        )

    /**
     * With replay zero, nothing is kept for later collectors. The single extra slot lets emit
     * return without suspending while one collector is still busy.
     */
    private val _onRequestReport: MutableSharedFlow<Boolean> = MutableSharedFlow(
        extraBufferCapacity = 1
    )
    val onRequestReport: SharedFlow<Boolean> = _onRequestReport.asSharedFlow()

    private val _pdfExportState: MutableStateFlow<Map<Uuid, ButtonState>> = MutableStateFlow(emptyMap())
    val pdfExportState: StateFlow<Map<Uuid, ButtonState>> = _pdfExportState.asStateFlow()

    private val _newAnalysisButtonState: MutableStateFlow<ButtonState> = MutableStateFlow(ButtonState.Idle)
    val newAnalysisButtonState: StateFlow<ButtonState> = _newAnalysisButtonState.asStateFlow()

    /**
     * Uses the array form of combine because nine flows are joined. Only index 0 is read directly;
     * the other flows act as triggers, and createEntityFromFields reads their current values.
     */
    override val hasChanges: StateFlow<Boolean> = combine(
        originalEntity,
        _selectedPatient,
        _selectedResponsible,
        _selectedRequestor,
        _selectedEstablishment,
        _refCode,
        _comments,
        _drugs,
        _selectedRecordStart
    ) { valueArray ->
        // Fields that are not edited on this screen are reset so they don't count as changes
        fun EcgRecord.withIgnoredFields(current: EcgRecord): EcgRecord = copy(
            refCode = refCode?.ifBlank { null } ?: createDefaultRefCode(current.recordStart),
            recordStart = 0L,
            lastModified = 0L,
            serverSyncTime = 0L,
            syncError = null,
            dataUrl = null
        )

        // When nothing is loaded, or after a delete has cleared the entity, there is nothing to
        // compare against, so no change is reported.
        val local = valueArray[0] as EcgRecord?
        if (local == null) {
            false
        } else {
            val current = createEntityFromFields()

            // Both sides are normalised against the current entity's start. Example: the stored
            // refCode is null and the field is null; both become
            // createDefaultRefCode(current.recordStart) and compare equal. Because recordStart is
            // zeroed on both sides, changing only the start does not count as a change.
            local.withIgnoredFields(current) != current.withIgnoredFields(current)
        }
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = false
    )

    /**
     * The collectors below run for the lifetime of scope, and each writes one backing flow.
     */
    init {
        logger.t { "Loading ECGRecordProfile ViewModel with id: $id" }
        scope.launch {
            eventBus.events.collect {
                onEvent(it, id)
            }
        }
        scope.launch {
            database.observeEcgReportsFromRecord(id).collectLatest { reports ->
                _localReports.value = reports
            }
        }
        scope.launch {
            database.observeEcgRemoteReportsFromExam(id).collectLatest { reports ->
                _remoteReports.value = reports
            }
        }
        scope.launch {
            streamChatClient.observeChannels().collect { channels ->
                _hasUnreadMessages.update { false }
            }
        }
        // The record is reloaded on every change (acquisition end, uploaded data), so a later save
        // keeps what was written since the profile opened.
        scope.launch {
            // Every record emission triggers a reload. loadRecord refills the editable fields only
            // when no entity was loaded before, so the user's unsaved edits survive these reloads.
            observeRecord(id).collect { loadRecord(id) }
        }
        observeRecordAndDownloadProgressToUpdateStates()
    }

    /**
     * Starts from the loaded entity, or from createEmpty when none exists, and overlays the
     * current field values. Example: with no start selected, recordStart is nowUtc(), and a null
     * refCode becomes createDefaultRefCode of that same instant.
     */
    override fun createEntityFromFields(): EcgRecord {
        val local = originalEntity.value ?: createEmpty()

        val recordStart = selectedRecordStart.value ?: nowUtc()
        val refCode = refCode.value ?: createDefaultRefCode(recordStart)

        return local.copy(
            refCode = refCode,
            drugs = this.drugs.value,
            comments = this.comments.value,
            requestorId = this.selectedRequestor.value?.id,
            patientId = this.selectedPatient.value?.id,
            establishmentId = this.selectedEstablishment.value?.id,
            responsibleId = this.selectedResponsible.value?.id,
            recordStart = recordStart
        )
    }

    /**
     * previousValue is captured before originalEntity is replaced, which marks whether this is the
     * first load. syncError and recordStart are refreshed on every load. A null result sets
     * originalEntity to null, which makes hasChanges false.
     */
    override fun loadRecord(id: Uuid) {
        scope.launch {
            _loading.update { true }
            database.loadFullEcgRecord(id).onSuccess { fullRecord ->
                val previousValue = this@EcgRecordProfileViewModel.originalEntity.value

                originalEntity.update { fullRecord?.record }

                if (fullRecord != null) {
                    val record = fullRecord.record
                    _syncError.update { record.syncError }
                    _selectedRecordStart.update { record.recordStart }

                    if (previousValue == null) {
                        // Resolves StringsRepository from Koin at this point to convert the
                        // patient into the item type used by the selection.
                        _selectedPatient.update { fullRecord.patient?.toPatientItem(get<StringsRepository>()) }
                        _selectedResponsible.update { fullRecord.responsible }
                        _selectedRequestor.update { fullRecord.requestor }
                        _selectedEstablishment.update { fullRecord.clinic }
                        _refCode.update { record.refCode }
                        _comments.update { record.comments }
                        _drugs.update { record.drugs }
                    }

                }
            }.onFailure {
                // On failure originalEntity keeps its old value. _loading is cleared after either
                // outcome.
                emitNotification(EcgRecordNotification.FailedToLoadRecord)
            }
            _loading.update { false }
        }
    }

    override fun onDownloadDataSuccess() {
        emitNotification(EcgRecordNotification.DownloadSuccess)
    }

    override fun onDownloadDataError(error: Throwable?) {
        logger.d { "error on download: $error" }
        emitNotification(EcgRecordNotification.DownloadDataError)
    }

    /**
     * A null recordItem means nothing has been acquired yet, so acquisition is allowed and
     * analysis is not. Otherwise acquisition stays open only while the item has no end date.
     */
    override fun onDataStateChanged(recordItem: RecordItem?, downloadCompleted: Boolean, hasData: Boolean) {
        if (recordItem == null) {
            _canAcquire.update { true }
            _canStartAnalysis.update { false }
        } else {
            logger.d {
                "recordItem: $recordItem, _canAcquire: ${_canAcquire}, _canAcquire.value: ${_canAcquire.value}"
            }
            _canAcquire.update {
                recordItem.dateEndEpoch == null
            }
            val availableToDownload = recordItem.dataUrl != null
            // Analysis can start if the data is stored locally or available to download.
            _canStartAnalysis.update {
                hasData || availableToDownload
            }
        }
    }

    /**
     * Validation is checked before any work starts. NonCancellable lets the save finish even if
     * scope is cancelled while it runs.
     */
    override fun save() {
        if (!validationState.value.isValid) {
            emitNotification(EcgRecordNotification.FailedToSaveRecord)
            return
        }

        scope.launch(AppDispatchers.io + NonCancellable) {
            internalSave()
        }
    }

    /**
     * On success, updating originalEntity makes hasChanges false. Copying back recordStart and
     * refCode replaces the defaults with the values actually stored. The Result is returned so
     * requestReport can act on it.
     */
    suspend fun internalSave(): Result<EcgRecord> {
        return database.saveEcgRecord(createEntityFromFields()).onSuccess { entity ->
            originalEntity.update { entity }
            _selectedRecordStart.update { entity.recordStart }
            _refCode.update { entity.refCode }
            _onSaved.emit(id)
            emitNotification(EcgRecordNotification.RecordSaved)
        }.onFailure {
            emitNotification(EcgRecordNotification.FailedToSaveRecord)
        }
    }

    /**
     * Clearing originalEntity makes hasChanges report false before the deletion event is emitted.
     */
    override fun delete() {
        scope.launch(AppDispatchers.io) {
            database.deleteRecord(id).onSuccess {
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }.onFailure {
                emitNotification(EcgRecordNotification.FailedToDeleteRecord)
            }
        }
    }

    fun changeRefCode(refCode: String) {
        _refCode.update { refCode.ifBlank { null } }
    }

    fun changeComments(comments: String) {
        _comments.update { comments }
    }

    fun changeDrug(drugs: String) {
        _drugs.update { drugs }
    }

    /**
     * Applies a pick made in another screen to this record; events addressed to other receivers
     * are ignored.
     */
    private fun onEvent(event: RegistrationAppEvent, receiverId: Uuid) {
        if (event.receiverId != receiverId) return
        when (event) {
            is RegistrationAppEvent.PatientPicked -> changePatient(event.id)
            is RegistrationAppEvent.EstablishmentPicked -> changeEstablishment(event.id)
            is RegistrationAppEvent.VeterinarianPicked -> when (event.type) {
                VeterinarianType.RESPONSIBLE -> changeResponsible(event.id)
                VeterinarianType.REQUESTOR -> changeRequestor(event.id)
                // Surgeon and auxiliaries belong to anesthetic records only.
                else -> Unit
            }
            else -> Unit
        }
    }

    /**
     * A null id clears the selection at once. Otherwise the veterinarian is loaded asynchronously,
     * and a failed load leaves the previous selection in place.
     */
    fun changeRequestor(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedRequestor.update { null }
        } else {
            scope.launch {
                database.loadVeterinarian(veterinarianId).onSuccess { veterinarian ->
                    this@EcgRecordProfileViewModel._selectedRequestor.update { veterinarian }
                }
            }
        }
    }

    fun downloadData() {
        recordDataDownloader.downloadRecordData(id)
    }

    fun deleteLocalReport(ecgReportId: Uuid) {
        logger.d { "Deleting local report $ecgReportId" }
        scope.launch(AppDispatchers.io) {
            database.deleteEcgReport(ecgReportId).onSuccess {
                emitNotification(EcgRecordNotification.LocalReportDeleted)
            }.onFailure {
                emitNotification(EcgRecordNotification.FailedToDeleteLocalReport)
            }
        }
    }

    /**
     * The analysis is started only when both the record data and any report analysis downloaded
     * without error. The button returns to Idle on either outcome.
     */
    fun startAnalysis(ecgReportId: Uuid, species: KnownSpecies) {
        _newAnalysisButtonState.update { ButtonState.InProgress }
        logger.d { "Starting analysis for record $id, report $ecgReportId" }
        scope.launch(AppDispatchers.io) {
            val downloadSuccess = downloadRecordDataAndAnalysis(ecgReportId)

            if (downloadSuccess) {
                analysisStarter.startNewAnalysis(id, ecgReportId, species)
                logger.d { "Requested to open analysis for record $id, report $ecgReportId" }
            }

            _newAnalysisButtonState.update { ButtonState.Idle }
        }
    }

    /**
     * Downloads the record data concurrently in scope.async while this coroutine handles the
     * analysis. A new data download starts only from Idle or Error; otherwise it waits for the one
     * in progress. An early false return leaves the data download running in scope.
     */
    private suspend fun downloadRecordDataAndAnalysis(ecgReportId: Uuid): Boolean {
        val downloadDataAsync = scope.async {
            val currentState = dataDownloadProgress.value
            if (currentState is SyncDownloadProgress.Idle || currentState is SyncDownloadProgress.Error) {
                downloadData()
            }

            val downloadProgressResult = dataDownloadProgress.waitForDownloadCompletion()
            logger.d { "Finished record data download: recordId $id. Download progress: $downloadProgressResult" }
            downloadProgressResult !is SyncDownloadProgress.Error
        }

        // A report without an analysisUrl, or a null report, skips the analysis download. The
        // result then depends only on the record data download.
        database.loadEcgReportEntity(ecgReportId).onSuccess { ecgReport ->
            if (ecgReport?.analysisUrl != null) {
                logger.d { "Start downloading analysis: ecgReportId $ecgReportId" }
                analysisDownloader.downloadEcgAnalysisIfRemoteIsNewer(ecgReportId)
                // Each progress value is copied into analysesDownloadProgress, so
                // downloadsProgresses reflects it while waiting for a terminal state.
                val downloadProgressResult = analysisDownloader.observeDownload(ecgReportId).onEach { progress ->
                    analysesDownloadProgress.update { map -> map + (ecgReportId to progress) }
                }.waitForDownloadCompletion()
                if (downloadProgressResult is SyncDownloadProgress.Error) {
                    emitNotification(EcgRecordNotification.DownloadAnalysisError)
                    return false
                }
                logger.d { "Finished analysis download: ecgReportId $ecgReportId. Download progress: $downloadProgressResult" }
            }
        }.onFailure {
            emitNotification(EcgRecordNotification.FailedToLoadReport)
            return false
        }

        return downloadDataAsync.await()
    }

    /**
     * Only a remote request in the Reported state, with a matching id and a URL, is downloaded
     * directly. Every other case builds the PDF locally from the analysis.
     */
    fun exportPdf(reportId: Uuid, pdfPath: Path) {
        val reportUrl = _remoteReports.value.filterIsInstance<TelemedicineReportRequest.Reported>().firstOrNull { it.id == reportId }?.url

        if (reportUrl != null) {
            scope.launch(AppDispatchers.io) {
                try {
                    _pdfExportState.update { map -> map + (reportId to ButtonState.InProgress) }
                    val response = httpClient.get(reportUrl)
                    if (!response.status.isSuccess()) {
                        // A non-success status goes to the catch block, which only logs it; no
                        // failure notification is emitted on this path.
                        throw Exception("Download failed with status ${response.status}")
                    }
                    val bytes = response.readRawBytes()
                    // Writes the whole response body to pdfPath through a buffered okio sink,
                    // which the use block closes.
                    appSettings.fileSystem.sink(pdfPath).buffer().use { it.write(bytes) }

                    emitNotification(EcgRecordNotification.BuildPdfSuccess)
                    openPdf(pdfPath)
                } catch (ex: Exception) {
                    logger.e(ex) { "Failed to download report PDF from $reportUrl" }
                } finally {
                    _pdfExportState.update { map -> map + (reportId to ButtonState.Idle) }
                }
            }
        } else {
            buildEcgReportPdf(reportId, pdfPath)
        }
    }

    /**
     * The finally block resets the button on every exit, including the early return and the thrown
     * IllegalStateException. When the download fails, nothing more is done, since
     * downloadRecordDataAndAnalysis has already emitted its notification.
     */
    fun buildEcgReportPdf(reportId: Uuid, pdfPath: Path) {
        scope.launch(AppDispatchers.io) {
            try {
                _pdfExportState.update { map -> map + (reportId to ButtonState.InProgress) }
                val downloadSuccess = downloadRecordDataAndAnalysis(reportId)

                if (downloadSuccess) {
                    // A new repository is built per call from the record id, report id, database,
                    // data folder and authentication manager.
                    val analysisPdfRepository = OrganizationEcgAnalysisRepository(
                        id,
                        reportId,
                        database,
                        appSettings.recordDataFolder,
                        authManager
                    )

                    val ecgAnalysisRecordInfos = analysisPdfRepository
                        .loadEcgAnalysisRecordInfo()
                        .onFailure { logger.e(it) { "Failed to load analysis infos; reportId = $reportId" } }
                        .getOrNull()

                    // A missing analysis is recorded as an Error state for this report, so
                    // downloadsProgresses listeners see it without a notification.
                    if (ecgAnalysisRecordInfos == null) {
                        _reportsPdfStates.update { map ->
                            val failure = BuildEcgReportPdfResult.Error.FailedToLoadAnalysis
                            map + (reportId to EcgReportPdfState.Error(failure, failure.toString()))
                        }
                        return@launch
                    }

                    val reportAndCardio = analysisPdfRepository
                        .loadEcgReportAndCardio()
                        .onFailure { logger.e(it) { "Failed to load ecg report; reportId = $reportId" } }
                        .getOrNull()

                    // The report and cardio values stay null when loading failed, and are passed
                    // on as null to the PDF build.
                    val ecgReport = reportAndCardio?.first
                    val cardio = reportAndCardio?.second

                    val flow = get<EcgReportPdfManager>().buildFullPdfFromDefinition(
                        reportId,
                        ecgAnalysisRecordInfos,
                        ecgReport,
                        cardio,
                        emptyList(),
                        pdfPath
                    ).onEach {
                        _reportsPdfStates.update { map -> map + (reportId to it) }
                    }

                    // Waits for the build flow to finish and returns its final state. Only Error
                    // and Generated are expected here; Idle and Generating are treated as invalid
                    // final states.
                    val buildResult = flow.waitBuildPdfFinished()

                    when (buildResult) {
                        is EcgReportPdfState.Error -> emitNotification(EcgRecordNotification.FailedToBuildPdf.BuildFailed(buildResult))
                        is EcgReportPdfState.Generated -> {
                            emitNotification(EcgRecordNotification.BuildPdfSuccess)
                            openPdf(pdfPath)
                        }

                        EcgReportPdfState.Idle,
                        EcgReportPdfState.Generating -> throw IllegalStateException("Unexpected state: $buildResult")
                    }
                }
            } finally {
                _pdfExportState.update { map -> map + (reportId to ButtonState.Idle) }
            }
        }
    }

    /**
     * Failures to open the file are logged and swallowed, so the success notification already sent
     * stands.
     */
    private suspend fun openPdf(pdfPath: Path) {
        try {
            resourceOpener.copyToTemporaryFileIfWindowsAndOpen(pdfPath, appSettings.tempData, appSettings.fileSystem)
        } catch (ex: Exception) {
            logger.e(ex) { "Failed to open PDF at $pdfPath" }
        }
    }

    /**
     * The record is saved first, so the report request refers to a stored record. onRequestReport
     * emits only after that save succeeds.
     */
    fun requestReport() {
        if (selectedPatient.value == null) {
            emitNotification(EcgRecordNotification.FailedToRequestReport.PatientNotSelected)
            return
        }

        scope.launch {
            internalSave().onSuccess {
                _onRequestReport.emit(true)
            }.onFailure {
                logger.d { "Failed to save record before requesting report: ${it.message}" }
                emitNotification(EcgRecordNotification.FailedToRequestReport.SaveRecordFailed)
            }
        }
    }

    /**
     * Without an organization access option, the call returns without any feedback. The success
     * and error branches are checked independently, and the progress flag is cleared afterwards.
     */
    fun cancelRemoteReportRequest(reportRequestId: Uuid, reason: String) {
        val orgId = currentOrgId() ?: return

        scope.launch {
            _cancelingRemoteReportRequest.update { true }

            logger.d { "Cancelling remote report request: $reportRequestId, reason: $reason" }

            val resp = api.cancelReportRequestFromOrganization(orgId, reportRequestId, reason)

            resp.success?.let {
                logger.d { "Remote report request cancelled: $reportRequestId" }
                emitNotification(EcgRecordNotification.RemoteReportRequestCancelled)
                // Refreshes the stored copy of this request, which then reaches remoteReports
                // through the database observer started in init.
                updateRemoteReportRequests(reportRequestId)
            }

            resp.error?.let {
                emitNotification(EcgRecordNotification.FailedToCancelRemoteReportRequest)
            }

            _cancelingRemoteReportRequest.update { false }
        }
    }

    /**
     * A failed fetch is ignored; only a failed save is logged.
     */
    private suspend fun updateRemoteReportRequests(remoteReportId: Uuid) {
        val orgId = currentOrgId() ?: return

        val res = api.getReportRequest(orgId, remoteReportId)

        res.success?.let {
            val remoteReport = it.toTelemedicineReportRequest(null)
            database.saveEcgRemoteReport(remoteReport).onFailure { ex ->
                logger.e(ex) { "Failed to save remote report request: $remoteReportId" }
            }
        }
    }

    /**
     * Any access option other than Organization yields null, as does an id that is absent.
     */
    private fun currentOrgId(): Uuid? {
        val currentOrgId =
            (authManager.currentAccessOption.value as? AccessOption.Organization)?.id

        return currentOrgId?.toUuid()
    }

    /**
     * Fallback entity for createEntityFromFields when nothing has been loaded. It carries this
     * view model's id and two nowUtc() values, each read at call time.
     */
    private fun createEmpty() = EcgRecord(
        null,
        "",
        "",
        null,
        id,
        null,
        null,
        null,
        nowUtc(),
        null,
        null,
        null,
        null,
        false,
        nowUtc(),
        0L,
        null,
        null,
        null,
        null
    )
}
