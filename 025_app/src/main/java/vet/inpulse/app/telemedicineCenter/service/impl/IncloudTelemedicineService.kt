package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import kotlin.time.Clock
import kotlin.uuid.Uuid
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.TelemedicineObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.TelemedicineIncloudRecordDataDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.TelemedicineObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.telemedicineCenter.service.AnalysisRetryState
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.log.LoggerInterface

/**
 * INCLOUD implementation of [TelemedicineService].
 *
 * Provides access to Incloud-based Telemedicine reports.
 *
 * @property api The Incloud API client.
 * @property scope The coroutine scope used for shared state and background collection.
 * @property clock The clock used by the service.
 */
class IncloudTelemedicineService(
    private val api: IncloudApi,
    private val authManager: AuthenticationManager,
    private val dataFileUploader: DataFileUploaderApi,
    internal val incloudRecordDataDownloader: TelemedicineIncloudRecordDataDownloader,
    internal val objectStorageRecordDataDownloader: TelemedicineObjectStorageRecordDataDownloader,
    private val incloudEcgAnalysisDownloader: TelemedicineObjectStorageEcgAnalysisDownloader,
    private val fileCache: EcgAnalysisFileCache,
    private val ecgAnalysisStarter: EcgAnalysisStarter,
    private val reportsFolder: Path,
    private val recordDataFolder: Path,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
    private val clock: Clock = Clock.System,
    private val fileSystem: FileSystem
) : TelemedicineService, KoinComponent {

    private val logger: LoggerInterface = telemedicineLogModule.getLogger(this::class)

    /**
     * Eagerly starts collecting when the service is built. Readers see an empty list until the
     * first authentication value has been mapped.
     */
    override val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>> =
        authManager.currentAuthentication
            .map { authentication -> loadTelemedicineCenters(authentication) }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val pendingReportRequests = MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>>(emptyList())
    override val isRefreshingPendingReportRequests = MutableStateFlow(false)
    override val refreshDatePendingReportRequests = MutableStateFlow<Long?>(null)
    override val finishedRemoteReports = MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>>(emptyList())
    override val isRefreshingFinishedRemoteReports = MutableStateFlow(false)
    override val refreshDateFinishedRemoteReports = MutableStateFlow<Long?>(null)
    /**
     * These hold the filters used for the latest finished-reports query, for reuse by automatic
     * reloads.
     */
    private val currentFavoriteScope = MutableStateFlow<Boolean?>(null)
    private val currentSinceScope = MutableStateFlow<Long?>(null)
    private val currentUntilScope = MutableStateFlow<Long?>(null)

    override val buildPdfState = MutableStateFlow<EcgReportPdfState?>(null)

    override val recordDataDownloadProgress = MutableStateFlow<Map<Uuid, SyncDownloadProgress>>(emptyMap())
    override val analysisDownloadProgress = MutableStateFlow<Map<Uuid, SyncDownloadProgress>>(emptyMap())

    /**
     * Only this class changes the state; callers get a read-only view.
     */
    private val _analysisRetryState = MutableStateFlow<AnalysisRetryState>(AnalysisRetryState.Idle)
    override val analysisRetryState: StateFlow<AnalysisRetryState> = _analysisRetryState.asStateFlow()

    /**
     * Unknown JSON fields are skipped instead of failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    init {
        // The default scope uses a SupervisorJob, so a failing child does not cancel the center
        // collection.
        scope.launch(AppDispatchers.io) {
            // Reload the finished reports whenever the available telemedicine centers change
            telemedicineCenters.collectLatest {
                // This launch uses the outer coroutine's scope, not collectLatest's, so a new
                // center list does not cancel a refresh that is already running.
                launch { refreshFinishedRemoteReportsKeepingScope() }
            }
        }
    }

    /**
     * The filters passed last are reused here, so a reload caused by a change of centers keeps the
     * user's current filtering. Before any filter is stored, all three values are null.
     */
    private suspend fun refreshFinishedRemoteReportsKeepingScope(): Result<List<IncloudTelemedicineReportRequestDTO>> {
        return refreshFinishedRemoteReports(
            currentFavoriteScope.value,
            currentSinceScope.value,
            currentUntilScope.value
        )
    }

}
