/*
 * Drives a telemedicine report screen for a single report request, identified by
 * requestedReportId. It observes the request from TelemedicineService and derives eager StateFlows
 * for the UI from it. User actions send the report, start an analysis or export a PDF. Each action
 * reads the latest request value and runs in screenModelScope, reporting its outcome through
 * progress flags, a failure dialog state or emitted notifications. A once-per-second poll of the
 * file cache keeps the local-analysis flag current, and together with the request's report URL
 * that flag decides whether a PDF can be exported.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okio.Path
import okio.buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.telemedicineCenter.service.AnalysisRetryState
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.app.telemedicineCenter.data.patientName
import vet.inpulse.shared.utils.formatAsDate
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.util.timeInterval
import vet.inpulse.shared.log.LoggerInterface

/**
 * Screen model base class. Notification emission is delegated to the supplied producer, and
 * services come from Koin. Every action that starts work requires reportRequestDTO to have
 * emitted, because requireNotNull throws IllegalArgumentException while it is still null.
 */
@OptIn(ExperimentalTime::class, ExperimentalUuidApi::class)
abstract class BaseTelemedicineRemoteReportViewModel(
    internal val requestedReportId: Uuid,
    notificationProducer: NotificationProducer<BaseTelemedicineRemoteReportNotification> = DefaultNotificationProducer(),
) : ScreenModel, NotificationProducer<BaseTelemedicineRemoteReportNotification> by notificationProducer, KoinComponent {

    protected val logger: LoggerInterface = telemedicineLogModule.getLogger(this::class)

    protected val telemedService: TelemedicineService by inject()
    internal val stringsRepository: StringsRepository by inject()
    internal val staticData: StaticDataDBConnector by inject()
    internal val authManager: AuthenticationManager by inject()
    private val fileCache: EcgAnalysisFileCache by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val appSettings: InpulseSettings by inject()
    private val httpClient: HttpClient by inject()

    /**
     * Starts collecting as soon as the model is built and holds null until the service emits.
     * Every request-derived flow below maps this one, so each of them shows its initial value
     * until then.
     */
    val reportRequestDTO: StateFlow<IncloudTelemedicineReportRequestDTO?> = telemedService
        .observeIncloudTelemedicineReportRequestDTO(requestedReportId)
        .stateIn(screenModelScope, SharingStarted.Eagerly, null)
    /**
     * True only when the request has a cardiologist and that id equals the signed-in user's id.
     * The current user is read only when the DTO emits, so a later sign-in change takes effect on
     * the next DTO emission.
     */
    val isLockedForMe: StateFlow<Boolean> = reportRequestDTO
        .map { dto -> dto?.cardiologistId != null && dto.cardiologistId == authManager.currentUserId.value?.toUuid() }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)
    val isCanceled: StateFlow<Boolean> = reportRequestDTO
        .map { dto -> dto?.isCanceled == true }
        .stateIn(screenModelScope, SharingStarted.Eagerly, false)
    val organizationName = reportRequestDTO
        .map { dto -> dto?.organizationName }
        .stateIn(screenModelScope, SharingStarted.Eagerly, null)
    /**
     * Only V1 record info has recordStart, so any other record info version yields null here.
     */
    val examDateTime = reportRequestDTO
        .map { dto -> (dto?.ecgRecordInfo as? EcgRecordInfoDTO.V1)?.recordStart }
        .stateIn(screenModelScope, SharingStarted.Eagerly, null)
    val patientName = reportRequestDTO
        .map { dto -> dto?.ecgRecordInfo?.patientName }
        .stateIn(screenModelScope, SharingStarted.Eagerly, null)
    /**
     * The seed value shows empty details before the first emission. After that, a null DTO is also
     * mapped through toReportDetailsInfo, which gives empty or null fields.
     */
    val reportDetailsInfo = reportRequestDTO
        .map { dto -> dto.toReportDetailsInfo(stringsRepository, staticData) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, ReportDetailsInfo(examDateEnd = "", patientName = "", ownerName = null, patientSpecies = null, patientBreed = null, establishmentName = null, patientBirthdate = "-", patientWeight = null, comments = null, drugsInCourse = null, requestorName = null, responsibleName = null))
    /**
     * A null or unknown reason is handed to parse as-is, and UNKNOWN is shown until the first
     * emission.
     */
    val cancelReason = reportRequestDTO
        .map { dto -> TelemedicineReportRequestCancelReason.parse(dto?.cancelReason) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, TelemedicineReportRequestCancelReason.UNKNOWN)
    val requestDate = reportRequestDTO
        .map { dto -> dto?.requestDate }
        .stateIn(screenModelScope, SharingStarted.Eagerly, null)
    /**
     * Taken directly from the service and not filtered by requestedReportId, unlike the two
     * download progress flows below.
     */
    val ecgReportPdfState: StateFlow<EcgReportPdfState> = telemedService.buildPdfState
    /**
     * The service keeps progress in a map keyed by request id. A missing entry is shown as Idle
     * for this request.
     */
    val recordDataDownloadProgress: StateFlow<SyncDownloadProgress> = telemedService.recordDataDownloadProgress
        .map { progress -> progress[requestedReportId] ?: SyncDownloadProgress.Idle(requestedReportId) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, SyncDownloadProgress.Idle(requestedReportId))
    val analysisDownloadProgress: StateFlow<SyncDownloadProgress> = telemedService.analysisDownloadProgress
        .map { progress -> progress[requestedReportId] ?: SyncDownloadProgress.Idle(requestedReportId) }
        .stateIn(screenModelScope, SharingStarted.Eagerly, SyncDownloadProgress.Idle(requestedReportId))
    /**
     * Written only by the poll in init. handleStartAnalysisResult checks the cache directly
     * instead of reading this flag.
     */
    private val _hasLocalAnalysis = MutableStateFlow(false)

    val hasLocalAnalysis: StateFlow<Boolean> = _hasLocalAnalysis.asStateFlow()

    // A PDF can be exported either from the server-side report or built from a local analysis
    val canExportPdf: StateFlow<Boolean> =
        combine(hasLocalAnalysis, reportRequestDTO) { hasLocalAnalysis, reportRequestDTO ->
            hasLocalAnalysis || reportRequestDTO?.reportUrl != null
        }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    private val _isSendingReportInProgress = MutableStateFlow(false)
    /**
     * The single in-flight analysis start. It is shared by startAnalysis, openLocalCachedAnalysis,
     * startFreshAnalysis and cancelStartAnalysis, and each replaces or cancels the previous job.
     */
    private var startAnalysisJob: Job? = null

    val isSendingReportInProgress: StateFlow<Boolean> = _isSendingReportInProgress.asStateFlow()

    private val _isExportingPdfInProgress = MutableStateFlow(false)
    val isExportingPdfInProgress: StateFlow<Boolean> = _isExportingPdfInProgress.asStateFlow()

    /**
     * Hidden until a download failure that is not caused by missing server data. Shown carries
     * whether a cached analysis exists, so the dialog can offer the offline option.
     */
    private val _analysisOpenFailureDialog =
        MutableStateFlow<AnalysisOpenFailureDialog>(AnalysisOpenFailureDialog.Hidden)

    val analysisOpenFailureDialog: StateFlow<AnalysisOpenFailureDialog> = _analysisOpenFailureDialog.asStateFlow()

    val analysisRetryState: StateFlow<AnalysisRetryState> = telemedService.analysisRetryState

    init {
        // Periodically check whether an analysis for this request is cached locally
        screenModelScope.timeInterval(1.toDuration(DurationUnit.SECONDS)) {
            // Ticks are skipped until the request has loaded. The cache is keyed by the DTO's id.
            val requestId = reportRequestDTO.value?.id ?: return@timeInterval
            val localAnalysis = fileCache.loadEcgAnalysisJson(requestId)
            _hasLocalAnalysis.update { localAnalysis != null }
        }
    }

    /**
     * Sets the sending flag, saves the message as a draft, then sends. The draft is cleared only
     * on Success, so after a Failed result the draft stays in the cache while a notification
     * carries the failure.
     */
    fun sendReport(message: String) {
        val reportRequestDTO = requireNotNull(reportRequestDTO.value)
        screenModelScope.launch {
            _isSendingReportInProgress.update { true }
            fileCache.saveReportMessageDraft(reportRequestDTO.id, message)
            val result = telemedService.sendReport(
                id = reportRequestDTO.id,
                centerId = reportRequestDTO.telemedicineCenterId,
                message = message,
            )
            if (result is SendReportResult.Success) {
                fileCache.clearReportMessageDraft(reportRequestDTO.id)
                _isSendingReportInProgress.update { false }
            }
            if (result is SendReportResult.Failed) {
                emitNotification(BaseTelemedicineRemoteReportNotification.FailedToSendReport(result))
                _isSendingReportInProgress.update { false }
            }
        }
    }

    fun startAnalysis() {
        val reportRequestDTO = requireNotNull(reportRequestDTO.value)
        // Cancelling the previous job keeps a single start in flight; a cancelled start never
        // reaches handleStartAnalysisResult.
        startAnalysisJob?.cancel()
        startAnalysisJob = screenModelScope.launch {
            handleStartAnalysisResult(telemedService.startAnalysis(reportRequestDTO.id))
        }
    }

    /**
     * Also hides the failure dialog, so a cancelled attempt does not leave it open.
     */
    fun cancelStartAnalysis() {
        startAnalysisJob?.cancel()
        startAnalysisJob = null
        _analysisOpenFailureDialog.update { AnalysisOpenFailureDialog.Hidden }
    }

    fun dismissAnalysisFailureDialog() {
        _analysisOpenFailureDialog.update { AnalysisOpenFailureDialog.Hidden }
    }

    /**
     * The dialog is hidden before the new attempt, so a second failure can show it again with a
     * fresh hasLocalAnalysis value.
     */
    fun retryStartAnalysis() {
        _analysisOpenFailureDialog.update { AnalysisOpenFailureDialog.Hidden }
        startAnalysis()
    }

    /** Open last cached analysis without contacting the server (offline / degraded). */
    fun openLocalCachedAnalysis() {
        // The offline notification is emitted before the job starts, so it appears even if opening
        // from the cache later fails.
        val reportRequestDTO = requireNotNull(reportRequestDTO.value)
        _analysisOpenFailureDialog.update { AnalysisOpenFailureDialog.Hidden }
        emitNotification(BaseTelemedicineRemoteReportNotification.OpeningLocalAnalysisOffline)
        startAnalysisJob?.cancel()
        startAnalysisJob = screenModelScope.launch {
            handleStartAnalysisResult(telemedService.startAnalysisFromLocalCache(reportRequestDTO.id))
        }
    }

    /** Starts the analysis from freshly downloaded data instead of the local cache. */
    fun startFreshAnalysis() {
        // Like startAnalysis, but it calls the service's fresh path and also hides the failure
        // dialog first.
        val reportRequestDTO = requireNotNull(reportRequestDTO.value)
        _analysisOpenFailureDialog.update { AnalysisOpenFailureDialog.Hidden }
        startAnalysisJob?.cancel()
        startAnalysisJob = screenModelScope.launch {
            handleStartAnalysisResult(telemedService.startAnalysisFresh(reportRequestDTO.id))
        }
    }

    /**
     * Maps a start result to UI feedback. Non-Failed results do nothing. Failures other than the
     * two download failures emit FailedToStartAnalysis. If either progress flow is Error with
     * NO_DATA_ON_SERVER, ExamDataNotAvailable is emitted; for example, record data
     * Error(NO_DATA_ON_SERVER) with analysis Idle gives that. Otherwise ConnectionUnstable is
     * emitted and the dialog is shown.
     */
    private suspend fun handleStartAnalysisResult(result: StartAnalysisResult) {
        if (result !is StartAnalysisResult.Failed) {
            return
        }
        val isDownloadFailure = result == StartAnalysisResult.Failed.FailedToDownloadAnalysis ||
            result == StartAnalysisResult.Failed.FailedToDownloadRecordData
        if (!isDownloadFailure) {
            emitNotification(BaseTelemedicineRemoteReportNotification.FailedToStartAnalysis(result))
            return
        }

        // Progress is read after the start returns, so these are the states the failed download
        // left behind.
        val progressStates = listOf(
            recordDataDownloadProgress.value,
            analysisDownloadProgress.value,
        )
        val reportHasNoData = progressStates.any { progress ->
            val error = progress as? SyncDownloadProgress.Error ?: return@any false
            error.cause == SyncDownloadErrorCause.NO_DATA_ON_SERVER
        }

        if (reportHasNoData) {
            emitNotification(BaseTelemedicineRemoteReportNotification.ExamDataNotAvailable)
            return
        }

        emitNotification(BaseTelemedicineRemoteReportNotification.ConnectionUnstable)
        // If the request is not loaded, the ConnectionUnstable notice still goes out but no dialog
        // is shown.
        val requestId = reportRequestDTO.value?.id ?: return
        // Checked now rather than taken from the once-per-second poll, so the dialog's offline
        // option matches the cache at this moment.
        val hasLocalAnalysis = fileCache.loadEcgAnalysisJson(requestId) != null
        _analysisOpenFailureDialog.update { AnalysisOpenFailureDialog.Shown(hasLocalAnalysis) }
    }

    /**
     * When the request has a report URL, the server's PDF is downloaded. Otherwise the PDF is
     * built from the local analysis, and these are the two cases canExportPdf allows.
     */
    fun exportPdf(pdfPath: Path) {
        val reportRequestDTO = requireNotNull(reportRequestDTO.value)
        val reportUrl = reportRequestDTO.reportUrl

        if (reportUrl != null) {
            screenModelScope.launch(Dispatchers.IO) {
                try {
                    // Set inside try so that finally resets it on success, on failure and on
                    // cancellation.
                    _isExportingPdfInProgress.update { true }
                    // The whole response body is held in memory and then written to pdfPath. Any
                    // exception from the request or the write is logged and reported as
                    // FailedToDownloadReportPdf, and the PDF is not opened.
                    val bytes = httpClient.get(reportUrl).readRawBytes()
                    // use closes the buffered sink, flushing the bytes, before openPdf reads the
                    // file.
                    appSettings.fileSystem.sink(pdfPath).buffer().use { sink ->
                        sink.write(bytes)
                    }
                    openPdf(pdfPath)
                } catch (e: Exception) {
                    logger.e(e) { "Failed to download report PDF from $reportUrl" }
                    emitNotification(BaseTelemedicineRemoteReportNotification.FailedToDownloadReportPdf)
                } finally {
                    _isExportingPdfInProgress.update { false }
                }
            }
        } else {
            buildEcgReportPdf(pdfPath)
        }
    }

    /**
     * Also called directly, so it reads the request itself. The service writes the PDF to pdfPath,
     * which is opened only on Success.
     */
    fun buildEcgReportPdf(pdfPath: Path) {
        val reportRequestDTO = requireNotNull(reportRequestDTO.value)
        screenModelScope.launch(AppDispatchers.io) {
            try {
                _isExportingPdfInProgress.update { true }
                when (val result = telemedService.buildEcgReportPdf(id = reportRequestDTO.id, outputFile = pdfPath)) {
                    is BuildPdfResult.Success -> {
                        openPdf(pdfPath)
                    }
                    is BuildPdfResult.Failed -> {
                        emitNotification(BaseTelemedicineRemoteReportNotification.FailedToBuildPdf(result))
                    }
                }
            } finally {
                // Runs even if the service throws, so the export flag cannot stay set. The
                // exception is not caught here.
                _isExportingPdfInProgress.update { false }
            }
        }
    }

    /**
     * A failure to open is only logged, with no notification. The PDF already written at pdfPath
     * is left in place.
     */
    private suspend fun openPdf(pdfPath: Path) {
        try {
            resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                path = pdfPath,
                tempFolder = appSettings.tempData,
                fileSystem = appSettings.fileSystem,
            )
        } catch (e: Exception) {
            logger.e(e) { "Failed to open PDF at $pdfPath" }
        }
    }
}

/**
 * Builds the details shown for a report request from its record info. A request that has not
 * loaded yet gives empty details.
 */
private suspend fun IncloudTelemedicineReportRequestDTO?.toReportDetailsInfo(
    stringsRepository: StringsRepository,
    staticData: StaticDataDBConnector,
): ReportDetailsInfo {
    // Only V1 record info is read. Any other version, like a null request, leaves the patient
    // fields empty or null. For example, examDateEnd becomes an empty string because the let is
    // skipped.
    val recordInfo = this?.ecgRecordInfo as? EcgRecordInfoDTO.V1
    return ReportDetailsInfo(
        telemedicineName = this?.telemedicineCenterName.orEmpty(),
        examDateEnd = recordInfo?.let { stringsRepository.getDateAtTime(it.recordStart) }.orEmpty(),
        patientName = recordInfo?.patientName.orEmpty(),
        ownerName = recordInfo?.patientOwnerName,
        patientSpecies = recordInfo?.getPatientSpeciesOrNull(stringsRepository, staticData),
        patientBreed = recordInfo?.getPatientBreedOrNull(stringsRepository, staticData),
        establishmentName = recordInfo?.establishmentName,
        patientBirthdate = recordInfo?.patientBirthdate?.formatAsDate(),
        patientWeight = recordInfo?.patientWeight,
        comments = recordInfo?.comments,
        drugsInCourse = recordInfo?.drugs,
        requestorName = recordInfo?.requestorName,
        responsibleName = recordInfo?.responsibleName,
    )
}
