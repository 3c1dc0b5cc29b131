/*
 * Keeps one remote telemedicine report request as observable screen state and runs the actions a
 * user can take on it. The request is observed once from TelemedicineService and held in a
 * StateFlow. Each per-field flow is mapped from that single flow, so the fields change together
 * and start empty until the first request arrives. A polling loop started in init checks the file
 * cache every second for a stored analysis of the current request. sendReport, startAnalysis and
 * buildEcgReportPdf need the request to be loaded first. Each launches its work in
 * screenModelScope and reports failures through the delegated notification producer.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import okio.FileSystem
import okio.Path

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.miroza.core.util.timeInterval
import vet.inpulse.shared.log.LoggerInterface

/**
 * Notification emission is delegated to notificationProducer, and the default argument creates a
 * separate producer for each instance. A subclass that emits notifications and a screen that
 * collects them share the same producer object.
 */
abstract class BaseTelemedicineRemoteReportViewModel(
    incloudTelemedReportRequestDTOId: Uuid,
    notificationProducer: NotificationProducer<BaseTelemedicineRemoteReportNotification> = DefaultNotificationProducer()
) : ScreenModel,
    NotificationProducer<BaseTelemedicineRemoteReportNotification> by
    notificationProducer, KoinComponent {

    /**
     * The logger is created for the runtime class, so a subclass logs under its own class name.
     */
    protected val logger: LoggerInterface = telemedicineLogModule.getLogger(this::class)
    protected val telemedService: TelemedicineService by inject()
    internal val stringsRepository: StringsRepository by inject()
    internal val staticData: StaticDataDBConnector by inject()
    internal val authManager: AuthenticationManager by inject()
    private val fileCache: EcgAnalysisFileCache by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val appSettings: InpulseSettings by inject()

    /**
     * SharingStarted.Eagerly starts collecting during construction, and collection runs until
     * screenModelScope is cancelled. The value is null until the service emits, which is why every
     * action method calls requireNotNull on it. Building this initializer reads telemedService, so
     * its lazy Koin lookup happens during construction.
     */
    val incloudTelemedReportRequestDTO: StateFlow<IncloudTelemedicineReportRequestDTO?> =
        telemedService.observeIncloudTelemedicineReportRequestDTO(
            incloudTelemedReportRequestDTOId
        ).stateIn(screenModelScope, SharingStarted.Eagerly, null)

    /**
     * This is true only when a request is loaded and its lock holder equals the current user id.
     * authManager.userId is read again on each request emission, so a change of user alone does
     * not recompute the value.
     */
    val isLockedForMe: StateFlow<Boolean> =
        incloudTelemedReportRequestDTO.map { it != null && it.lockedByUserId == authManager.userId }
            .stateIn(screenModelScope, SharingStarted.Eagerly, false)
    /**
     * A missing request or a null isCanceled both map to false.
     */
    val isCanceled: StateFlow<Boolean> =
        incloudTelemedReportRequestDTO.map { it?.isCanceled == true }
            .stateIn(screenModelScope, SharingStarted.Eagerly, false)

    val organizationName: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.organizationName }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val examEstablishment: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.examEstablishment }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val cardiologist: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.cardiologist }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val examResponsible: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.examResponsible }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val examDateTime: StateFlow<Long?> =
        incloudTelemedReportRequestDTO.map { it?.examDateTime }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val examComments: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.examComments }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val examDrugInfusions: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.examDrugInfusions }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val patientName: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.patientName }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    /**
     * The species is looked up in static data on every request emission. A null species id gives
     * null without any lookup, and patientBreed below works the same way.
     */
    val patientSpecies: StateFlow<PatientSpecies?> =
        incloudTelemedReportRequestDTO.map { dto -> dto?.patientSpeciesId?.let { staticData.getSpecies(it) } }
            .stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val patientBreed: StateFlow<PatientBreed?> =
        incloudTelemedReportRequestDTO.map { dto -> dto?.patientBreedId?.let { staticData.getBreed(it) } }
            .stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val patientGender: StateFlow<Gender?> =
        incloudTelemedReportRequestDTO.map { it?.patientGender }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val patientBirthdate: StateFlow<Long?> =
        incloudTelemedReportRequestDTO.map { it?.patientBirthdate }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val patientWeight: StateFlow<Float?> =
        incloudTelemedReportRequestDTO.map { it?.patientWeight }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    val patientOwnerName: StateFlow<String?> =
        incloudTelemedReportRequestDTO.map { it?.patientOwnerName }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    /**
     * UNKNOWN is only the value before the mapped collector first runs. The upstream StateFlow
     * immediately replays its current value, starting with null, so a missing request or a missing
     * reason then yields null here.
     */
    val cancelReason: StateFlow<TelemedicineReportRequestCancelReason?> =
        incloudTelemedReportRequestDTO.map { it?.cancelReason }.stateIn(screenModelScope, SharingStarted.Eagerly, TelemedicineReportRequestCancelReason.UNKNOWN)

    val requestDate: StateFlow<Long?> =
        incloudTelemedReportRequestDTO.map { it?.requestDate }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    /**
     * These three flows are exposed as-is from the service. They are not narrowed to this
     * request's id.
     */
    val ecgReportPdfState: StateFlow<EcgReportPdfState> =
        telemedService.buildPdfState

    val recordDataDownloadProgress: StateFlow<SyncDownloadProgress> =
        telemedService.recordDataDownloadProgress

    val analysisDownloadProgress: StateFlow<SyncDownloadProgress> =
        telemedService.analysisDownloadProgress

    /**
     * Only the polling loop in init writes this value.
     */
    private val _hasAnalysis: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val hasAnalysis: StateFlow<Boolean> = _hasAnalysis.asStateFlow()

    private val _isSendingReportInProgress: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isSendingReportInProgress = _isSendingReportInProgress.asStateFlow()

    private val _isExportingPdfInProgress: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isExportingPdfInProgress = _isExportingPdfInProgress.asStateFlow()

    init {
        // Periodically checks whether the analysis of the current request is in the file cache
        timeInterval(
            screenModelScope,
            1.seconds
        ) {
            // The id is read fresh on each tick, so the loop follows whatever request is currently
            // loaded. While the id is null the tick does nothing, and hasAnalysis keeps its last
            // value.
            val id = incloudTelemedReportRequestDTO.value?.id
            if (id != null) {
                // The whole analysis JSON is loaded only to test whether it exists; any non-null
                // result counts as an analysis.
                val analysis = fileCache.loadEcgAnalysisJson(id)
                _hasAnalysis.update { analysis != null }
            }
            // This suspends each run of the block for one more second, on top of whatever spacing
            // timeInterval applies.
            delay(1.seconds)
        }
    }

    fun sendReport(message: String) {
        // If the request has not loaded yet, requireNotNull throws IllegalArgumentException in the
        // caller before any coroutine starts. The request captured here is the one the launched
        // call uses, even if the flow updates meanwhile.
        requireNotNull(incloudTelemedReportRequestDTO.value).let {
            screenModelScope.launch {
                // The in-progress flag is set inside the coroutine, so it turns true only once the
                // launch actually runs.
                _isSendingReportInProgress.update { true }
                val result = telemedService.sendReport(
                    it.id,
                    it.telemedicineCenterId,
                    message
                )
                // The flag is cleared for both handled outcomes. On Failed, the notification is
                // emitted before the flag is cleared.
                if (result is SendReportResult.Success) {
                    _isSendingReportInProgress.update { false }
                }
                if (result is SendReportResult.Failed) {
                    emitNotification(
                        BaseTelemedicineRemoteReportNotification.FailedToSendReport(result)
                    )
                    _isSendingReportInProgress.update { false }
                }
            }
        }
    }

    fun startAnalysis() {
        requireNotNull(incloudTelemedReportRequestDTO.value).let {
            screenModelScope.launch {
                // Only failure is acted on here. A successful start changes no state in this
                // class.
                val result = telemedService.startAnalysis(it.id)
                if (result is StartAnalysisResult.Failed) {
                    emitNotification(
                        BaseTelemedicineRemoteReportNotification.FailedToStartAnalysis(result)
                    )
                }
            }
        }
    }

    fun buildEcgReportPdf(
        pdfPath: Path
    ) {
        requireNotNull(incloudTelemedReportRequestDTO.value).let {
            // The PDF build, file copy and open run on the io dispatcher. The finally block clears
            // the export flag on every exit, whether by success, failure, exception or
            // cancellation.
            screenModelScope.launch(AppDispatchers.io) {
                try {
                    _isExportingPdfInProgress.update { true }
                    val result = telemedService.buildEcgReportPdf(it.id)
                    when (result) {
                        is BuildPdfResult.Success -> {
                            try {
                                // The PDF is copied from the path the service produced to the path
                                // the caller chose, then opened there. If the copy throws, the
                                // open is skipped because both calls share one try. Copy or open
                                // errors are only logged, while build failures are reported as
                                // notifications.
                                FileSystem.SYSTEM.copy(
                                    source = result.path,
                                    target = pdfPath
                                )
                                resourceOpener.openFile(pdfPath)
                            } catch (e: Exception) {
                                logger.e(e) {
                                    "Failed to save PDF in $pdfPath folder"
                                }
                            }
                        }

                        is BuildPdfResult.Failed -> {
                            // The Failed result is wrapped so that observers get the service's
                            // failure details.
                            emitNotification(
                                BaseTelemedicineRemoteReportNotification.FailedToBuildPdf(result)
                            )
                        }
                    }
                } finally {
                    _isExportingPdfInProgress.update { false }
                }
            }
        }
    }
}
