/*
 * Keeps the telemedicine center's report requests from the Incloud API in state flows, and drives
 * locking, opening, PDF building and sending of ECG reports for those requests. Pending and
 * finished request lists are refreshed through the API, and the analysis, PDF and send paths look
 * requests up by id in them. The finished list is also reloaded whenever the center list changes,
 * reusing the last favorite/since/until filter. Opening an analysis first locks the request for
 * the current user, can reconcile the cached analysis with the remote copy, then uses local record
 * data or downloads it with retries before handing off to the analysis starter. Sending makes sure
 * the lock and the PDF exist, uploads the analysis JSON and the PDF, posts the report and
 * refreshes the lists in the background.
 */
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
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.update
import org.koin.core.component.get
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.signalstore.SignalStore
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import vet.inpulse.app.telemedicineCenter.isAlreadyLocked
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.shared.utils.toUuid
import kotlinx.coroutines.flow.onEach
import vet.inpulse.app.analysis.ecg.services.repository.TelemedicineEcgAnalysisRepository
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.waitBuildPdfFinished
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.BuildEcgReportPdfResult
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import kotlinx.coroutines.Dispatchers
import okio.Buffer
import okio.buffer
import vet.inpulse.app.shared.sync.utils.waitForUploadCompletion
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.util.generateReportPdfFilePath
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.incloud.IncloudSendReportDto
import vet.inpulse.shared.utils.isCausedByNetworkError
import vet.inpulse.shared.utils.md5
import kotlinx.coroutines.async
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import kotlin.uuid.ExperimentalUuidApi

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
     * Centers come from the current authentication. The flow is shared eagerly in the service
     * scope, so collection starts at construction and the value is an empty list until the first
     * emission.
     */
    override val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>> =
        TelemedicineCentersFlow(authManager.currentAuthentication, this)
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Replaced wholesale on each successful pending refresh and left untouched on failure. It is
     * searched before the finished list whenever a request is looked up by id.
     */
    override val pendingReportRequests = MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>>(emptyList())
    override val isRefreshingPendingReportRequests = MutableStateFlow(false)
    /**
     * Epoch milliseconds of the last successful refresh. It stays null until one succeeds.
     */
    override val refreshDatePendingReportRequests = MutableStateFlow<Long?>(null)
    /**
     * Replaced on each successful finished-report refresh and also patched in place by
     * toggleReportRequestFavorite.
     */
    override val finishedRemoteReports = MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>>(emptyList())
    override val isRefreshingFinishedRemoteReports = MutableStateFlow(false)
    override val refreshDateFinishedRemoteReports = MutableStateFlow<Long?>(null)
    /**
     * The last filter passed to refreshFinishedRemoteReports. It is stored so that background
     * refreshes (center change, cancel, send) repeat the same query. Null means that argument was
     * not given.
     */
    private val currentFavoriteScope = MutableStateFlow<Boolean?>(null)
    private val currentSinceScope = MutableStateFlow<Long?>(null)
    private val currentUntilScope = MutableStateFlow<Long?>(null)

    /**
     * Mirrors every state emitted while buildEcgReportPdf collects the PDF flow. It is set to
     * Error directly when analysis infos cannot be loaded, and nothing in this class resets it to
     * Idle.
     */
    override val buildPdfState = MutableStateFlow<EcgReportPdfState>(EcgReportPdfState.Idle)

    /**
     * Both maps are keyed by report request id, not record id. Each progress event replaces that
     * key's entry, and entries are never removed here.
     */
    override val recordDataDownloadProgress = MutableStateFlow<Map<Uuid, SyncDownloadProgress>>(emptyMap())
    override val analysisDownloadProgress = MutableStateFlow<Map<Uuid, SyncDownloadProgress>>(emptyMap())

    /**
     * InProgress while an analysis is being opened, RetryingIn during the waits between download
     * attempts, and back to Idle in the finally blocks of the open paths. Only the read-only view
     * is exposed.
     */
    private val _analysisRetryState = MutableStateFlow<AnalysisRetryState>(AnalysisRetryState.Idle)
    override val analysisRetryState: StateFlow<AnalysisRetryState> = _analysisRetryState.asStateFlow()

    /**
     * ignoreUnknownKeys lets cached or downloaded analysis JSON with extra fields still decode
     * into EcgReport.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    init {
        // launch inside the collector resolves to this outer coroutine's scope, because
        // collectLatest's block has no scope receiver. Each refresh is therefore a child of the
        // collector and is not cancelled when a newer center list arrives. The initial empty list
        // also triggers one refresh.
        scope.launch(AppDispatchers.io) {
            // Reload the finished reports whenever the available telemedicine centers change
            telemedicineCenters.collectLatest {
                launch { refreshFinishedRemoteReportsKeepingScope() }
            }
        }
    }

    /**
     * Repeats the last user-chosen filter instead of resetting it, so background refreshes do not
     * change what the finished list shows.
     */
    private suspend fun refreshFinishedRemoteReportsKeepingScope(): Result<List<IncloudTelemedicineReportRequestDTO>> {
        return refreshFinishedRemoteReports(
            currentFavoriteScope.value,
            currentSinceScope.value,
            currentUntilScope.value
        )
    }

/**
 * Failures surface as a failed Result rather than an exception. The refreshing flag is cleared
 * before getOrThrow, so a failed API result still turns the flag off.
 */
override suspend fun refreshPendingReportsRequests(): Result<List<IncloudTelemedicineReportRequestDTO>> = runCatching {
        logger.d { "Refreshing open reports" }
        isRefreshingPendingReportRequests.update { true }
        // The API returns a Result, and onSuccess only replaces the list and timestamp on success.
        // On failure the previous pending list stays visible.
        val pendingRecordsToBeReported = api.getPendingRecordsToBeReported()
            .onSuccess { pending ->
                logger.d { "Refresh open reports: $pending" }
                pendingReportRequests.update { pending }
                refreshDatePendingReportRequests.update {
                    clock.now().toEpochMilliseconds()
                }
            }
        isRefreshingPendingReportRequests.update { false }
        logger.d { "Refresh pending reports completed" }
        // Rethrows an API failure into the enclosing runCatching, so the caller receives it as a
        // failed Result.
        pendingRecordsToBeReported.getOrThrow()
    }

override suspend fun refreshFinishedRemoteReports(
        isFavorite: Boolean?,
        since: Long?,
        until: Long?
    ): Result<List<IncloudTelemedicineReportRequestDTO>> = runCatching {
        // The filter is stored before the request, so it is remembered even when this request
        // fails.
        currentFavoriteScope.update { isFavorite }
        currentSinceScope.update { since }
        currentUntilScope.update { until }

        logger.d { "Refreshing finished reports (isFavorite=$isFavorite, since=$since, until=$until)" }
        isRefreshingFinishedRemoteReports.update { true }

        // Without an explicit start, favorites look back one year, everything else two weeks
        val effectiveSince = since ?: clock
            .now()
            .minus((if (isFavorite == true) 365.days else 14.days))
            .toEpochMilliseconds()

        // Example: with since = null at time T, isFavorite = true queries from T − 365 days, while
        // isFavorite = false or null queries from T − 14 days. until is passed through unchanged.
        val myFinishedReportRequests = api.getMyFinishedReportRequests(
            since = effectiveSince,
            until = until
        ).onSuccess { finished ->
            logger.d { "Refresh finished reports: $finished" }
            finishedRemoteReports.update { finished }
            refreshDateFinishedRemoteReports.update {
                clock.now().toEpochMilliseconds()
            }
        }

        // Cleared before getOrThrow so that the flag also drops when the API result is a failure.
        isRefreshingFinishedRemoteReports.update { false }

        myFinishedReportRequests.getOrThrow()
    }

/**
 * The source list is chosen once, at call time. If the id is not pending at that moment, only the
 * finished list is watched, even if the request later appears in the pending list.
 */
override fun observeIncloudTelemedicineReportRequestDTO(id: Uuid): Flow<IncloudTelemedicineReportRequestDTO?> {
        logger.d { "Requesting IncloudTelemedicineReportRequestDTO with id: $id" }
        val mapFlow = if (pendingReportRequests.value.any { it.id == id })
            pendingReportRequests
        else
            finishedRemoteReports
        // Emits null while no entry with that id exists in the chosen list.
        return mapFlow.map { incloudTelemedicineReportRequestDTOList ->
            incloudTelemedicineReportRequestDTOList.find { record ->
                record.id == id
            }
        }
    }

/**
 * The API result is returned unchanged. On success both lists are refreshed without the caller
 * waiting, since the cancelled request should leave the pending list.
 */
override suspend fun cancelRemoteReportRequest(
        id: Uuid,
        centerId: Uuid,
        reason: TelemedicineReportRequestCancelReason,
        comment: String
    ): ApiResult2<Unit, IncloudCancelReportRequestError> {
        logger.d { "Cancelling open report request with id: $id" }
        return api.cancelReportRequestFromTelemedicineCenter(
            centerId = centerId,
            reportRequestId = id,
            cancelReason = reason,
            cancelComment = comment
        ).also { httpResult ->
            httpResult.onSuccess { _ ->
                // Refresh in the service scope so the caller does not wait for it
                scope.launch {
                    // The pending refresh runs in a child coroutine, concurrently with the
                    // finished refresh. Both wrap their failures in Result, so neither throws
                    // here.
                    launch { refreshPendingReportsRequests() }
                    refreshFinishedRemoteReportsKeepingScope()
                }
            }
        }
    }

/**
 * On success the pending list is refreshed before returning, so callers that read the list right
 * afterwards, such as ensureLockedForAnalysis, see the new lock holder.
 */
override suspend fun lockRemoteReport(
        id: Uuid,
        centerId: Uuid,
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError> {
        logger.d { "Locking open report request with id: $id" }
        return api.lockReportRequest(
            centerId = centerId,
            reportRequestId = id,
        ).also { httpResult ->
            httpResult.onSuccess { _ ->
                refreshPendingReportsRequests()
            }
            // An AlreadyLocked error also refreshes, because the local list did not know the
            // request was locked.
            httpResult.onEndpointError {
                if (it == IncloudLockRemoteReportRequestError.AlreadyLocked) {
                    refreshPendingReportsRequests()
                }
            }
        }
    }

/**
 * Mirrors lockRemoteReport. The pending list is refreshed and awaited on success or on
 * AlreadyUnlocked, and the API result is returned unchanged.
 */
override suspend fun unlockRemoteReport(
        id: Uuid,
        centerId: Uuid,
        reason: String
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError> {
        logger.d { "Unlocking open report request with id: $id" }
        return api.unlockReportRequest(
            centerId = centerId,
            reportRequestId = id,
            unlockReason = reason,
        ).also { httpResult ->
            httpResult.onSuccess { _ ->
                refreshPendingReportsRequests()
            }
            httpResult.onEndpointError {
                if (it == IncloudUnlockRemoteReportRequestError.AlreadyUnlocked) {
                    refreshPendingReportsRequests()
                }
            }
        }
    }

/**
 * Order: lock for the current user, reconcile the cached analysis with the remote one, then open
 * using local record data or downloaded record data. The first failure is returned as is.
 */
override suspend fun startAnalysis(id: Uuid): StartAnalysisResult {
        try {
            _analysisRetryState.update { AnalysisRetryState.InProgress }
            val lockResult = ensureLockedForAnalysis(id)
            return when (lockResult) {
                is LockForAnalysisResult.Failed -> lockResult.result
                is LockForAnalysisResult.Success -> {
                    val dto = lockResult.dto
                    // This is the only open path that checks the remote analysis timestamp. The
                    // other open paths go straight to openWithRecordData.
                    when (val resolved = resolveAnalysisSource(dto)) {
                        is AnalysisSourceResolution.Fail -> resolved.result
                        AnalysisSourceResolution.Proceed -> openWithRecordData(dto)
                    }
                }
            }
        } finally {
            // Runs on success, failure, exception or cancellation alike. It also overwrites any
            // RetryingIn state left by the retry loop.
            _analysisRetryState.update { AnalysisRetryState.Idle }
        }
    }

/**
     * Locks the analysis and opens it, preferring locally readable record data.
     * Unlike [startAnalysis], the analysis source is not resolved first.
     */
    override suspend fun startAnalysisFromLocalCache(id: Uuid): StartAnalysisResult {
        return openAnalysisPreferringLocalRecordData(id)
    }

/**
 * Shared by startAnalysisFromLocalCache and startAnalysisFresh. The retry state is handled exactly
 * as in startAnalysis.
 */
private suspend fun openAnalysisPreferringLocalRecordData(id: Uuid): StartAnalysisResult {
        try {
            _analysisRetryState.update { AnalysisRetryState.InProgress }
            return when (val lockResult = ensureLockedForAnalysis(id)) {
                is LockForAnalysisResult.Failed -> lockResult.result
                is LockForAnalysisResult.Success -> openWithRecordData(lockResult.dto)
            }
        } finally {
            _analysisRetryState.update { AnalysisRetryState.Idle }
        }
    }

// Opens offline when the record data is already local; otherwise downloads it in the retry loop.
    private suspend fun openWithRecordData(dto: IncloudTelemedicineReportRequestDTO): StartAnalysisResult {
        // Readable means the store exists, opens and has at least one ECG waveform for this record
        // id. Any exception counts as not readable.
        val recordDataReadable = isRecordDataReadableLocally(dto.ecgRecordInfo.id)
        if (!recordDataReadable) {
            return runRetryLoop(dto) {
                // requireAnalysis = false and skipAnalysisDownload = true, so only record data is
                // fetched here. Each failed attempt is therefore FailedToDownloadRecordData.
                downloadRecordDataAndAnalysis(it, false, true)
            }
        }
        logger.d { "Record data readable locally for ${dto.ecgRecordInfo.id}; opening offline." }
        // No network step is taken on this branch. Starting the analysis itself is the only
        // remaining work.
        return finishStartAnalysis(dto)
    }

/**
     * Reconciles the locally cached analysis with the remote copy.
     *
     * Compares the remote `Last-Modified` of [IncloudTelemedicineReportRequestDTO.analysisUrl] with the
     * cached [vet.inpulse.core.models.model.EcgReport.lastModified]. Only when the remote copy is newer
     * do we fetch the body and refresh the cache.
     *
     * Returns [AnalysisSourceResolution.Fail] only when a *newer* remote copy could not be obtained.
     * A failed *check* (or a missing `Last-Modified`) does not fail the open; we only download when we
     * KNOW the remote copy is newer.
     */
    private suspend fun resolveAnalysisSource(
        dto: IncloudTelemedicineReportRequestDTO
    ): AnalysisSourceResolution {
        val analysisUrl = dto.analysisUrl
        // Nothing remote to reconcile against: open the locally cached copy.
        if (analysisUrl.isNullOrBlank()) return AnalysisSourceResolution.Proceed

        // If the cached JSON cannot be decoded, localLastModified becomes null. It is then treated
        // like having no local timestamp, and any known remote timestamp leads to a download.
        val localJson = fileCache.loadEcgAnalysisJson(dto.id)
        val localLastModified = localJson?.let {
            runCatching { json.decodeFromString<EcgReport>(it).lastModified }.getOrNull()
        }

        // A failed check is turned into null, and the branch below then falls back to the local
        // state.
        val remoteLastModified = incloudEcgAnalysisDownloader
            .fetchRemoteLastModified(analysisUrl)
            .getOrNull()

        // Example: local 1_700_000_000_000 and remote 1_700_000_000_800 keep the cache, since 800
        // ms is within the 1_000 ms tolerance. A remote value of 1_700_000_001_500 goes on to
        // fetch the body.
        when {
            // Couldn't check: fall back to whatever is cached.
            remoteLastModified == null -> {
                if (localJson != null) {
                    logger.d {
                        "Remote analysis Last-Modified unavailable for ${dto.id}; opening local copy."
                    }
                    return AnalysisSourceResolution.Proceed
                }
                // No local copy and no remote timestamp: open anyway.
                logger.d {
                    "Remote analysis Last-Modified unavailable for ${dto.id} and no local copy."
                }
                return AnalysisSourceResolution.Proceed
            }
            // Remote isn't newer than what we have (within a 1 s tolerance): keep the cache.
            localLastModified != null &&
                remoteLastModified <= localLastModified + 1_000L -> return AnalysisSourceResolution.Proceed
            else -> Unit // remote is newer (or we have no local copy) — refresh below
        }

        // Reached only when the remote timestamp is known and either there is no usable local
        // timestamp or the remote copy is more than one second newer.
        val remote = incloudEcgAnalysisDownloader
            .fetchRemoteEcgAnalysis(dto.id, analysisUrl)
            .getOrNull()
        if (remote == null) {
            // A newer remote copy is needed but couldn't be fetched.
            return AnalysisSourceResolution.Fail(StartAnalysisResult.Failed.FailedToDownloadAnalysis)
        }

        // The raw JSON is cached verbatim rather than re-encoded, so fields that EcgReport does
        // not model are kept.
        val buffer = okio.Buffer().apply { writeUtf8(remote.rawJson) }
        fileCache.saveEcgAnalysis(dto.id, buffer)
        return AnalysisSourceResolution.Proceed
    }

/**
     * Returns true when the record's signal store exists on disk, can be opened as a temporary handle
     * and holds at least one ECG waveform. Any exception while checking counts as not readable.
     */
    private suspend fun isRecordDataReadableLocally(recordId: Uuid): Boolean {
        // use closes the temporary store handle whether the waveform listing returns or throws.
        return try {
            val storeName = SignalStore.toStoreName(recordId)
            // The existence check comes first, so a missing store returns false without any
            // attempt to open it.
            if (!fileSystem.exists(recordDataFolder.resolve(storeName))) return false
            SignalStore.openAsTemp(storeName, recordDataFolder).use { store ->
                store.listEcgWaveformsFromRecord(recordId.toString()).isNotEmpty()
            }
        } catch (exception: Exception) {
            logger.d { "Local record data not readable for record $recordId: ${exception.message}" }
            false
        }
    }

/**
 * The cached analysis is cleared before opening. Neither this path nor openWithRecordData
 * downloads the analysis, so the starter runs with nothing cached for this id.
 */
override suspend fun startAnalysisFresh(id: Uuid): StartAnalysisResult {
        fileCache.clearEcgAnalysis(id)
        return openAnalysisPreferringLocalRecordData(id)
    }

/**
     * Executes a suspending [downloadBlock] up to 3 times with an increasing countdown delay
     * between attempts, exposing the live retry state via [_analysisRetryState].
     *
     * Returns [StartAnalysisResult.Failed.FailedToDownloadRecordData] if the last attempt
     * failed due to record data download, [StartAnalysisResult.Failed.FailedToDownloadAnalysis]
     * for any other failure, or - on the first [DownloadRecordDataAndAnalysisResult.Success] -
     * performs the final analysis start.
     */
    private suspend fun runRetryLoop(
        dto: IncloudTelemedicineReportRequestDTO,
        downloadBlock: suspend (IncloudTelemedicineReportRequestDTO) -> DownloadRecordDataAndAnalysisResult
    ): StartAnalysisResult {
        // Three attempts with waits of 4 s and 8 s in between. In the worst case that adds 12 s of
        // waiting before the last failure is reported.
        val maxAttempts = 3
        // Wait times (seconds) before each retry attempt (length = maxAttempts - 1)
        val backoffSecondsBetweenAttempts = listOf(4, 8)

        var lastFailure: DownloadRecordDataAndAnalysisResult.Failed? = null

        // repeat is inline, so the return inside the Success branch leaves runRetryLoop itself,
        // not just the current iteration.
        repeat(maxAttempts) { attemptIndex ->
            _analysisRetryState.update { AnalysisRetryState.InProgress }

            // The block is called with the same dto each time. Nothing refreshes the request
            // between attempts.
            when (val result = downloadBlock(dto)) {
                DownloadRecordDataAndAnalysisResult.Success -> {
                    return finishStartAnalysis(dto)
                }

                is DownloadRecordDataAndAnalysisResult.Failed -> {
                    lastFailure = result

                    // Don't wait after the last attempt - the loop will end
                    val isLastAttempt = attemptIndex == maxAttempts - 1
                    if (!isLastAttempt) {
                        // attemptIndex 0 waits 4 s and index 1 waits 8 s. Index 2 is the last
                        // attempt and never reaches this lookup.
                        val waitSeconds = backoffSecondsBetweenAttempts[attemptIndex]
                        // The counter counts down. After the first failure the states emitted are
                        // RetryingIn(4, 2, 3), (3, 2, 3), (2, 2, 3), (1, 2, 3), one per second,
                        // where 2 is the next attempt number and 3 the total.
                        repeat(waitSeconds) { secondsRemaining ->
                            _analysisRetryState.update {
                                AnalysisRetryState.RetryingIn(
                                    waitSeconds - secondsRemaining,
                                    attemptIndex + 2,
                                    maxAttempts
                                )
                            }
                            delay(1.seconds)
                        }
                    }
                }
            }
        }

        // lastFailure is guaranteed to be Failed because the loop only exits
        // via Success (in which case we return inside the loop) or after maxAttempts Failed attempts.
        return when (lastFailure) {
            // From openWithRecordData only the record-data failure can occur. The null branch only
            // satisfies exhaustiveness, because the loop never ends without a failure.
            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData ->
                StartAnalysisResult.Failed.FailedToDownloadRecordData

            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis, null ->
                StartAnalysisResult.Failed.FailedToDownloadAnalysis
        }
    }

/**
     * Finds the report request, ensures it is locked by the current user,
     * and returns it if ready for analysis.
     */
    private suspend fun ensureLockedForAnalysis(id: Uuid): LockForAnalysisResult {
        // Declared var because the dto is read again after locking, so that its lock holder
        // reflects the server.
        var dto = findIncloudTelemedicineReportRequestDTO(id)
            ?: return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.ReportRequestNotFound)

        // A missing or unparsable current user id stops the open before any lock request is sent.
        val userId = authManager.currentUserId.value?.toUuid()
            ?: return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.UserNotLoggedIn)

        logger.d { "Starting analysis for record ${dto.ecgRecordInfo.id}, report ${id}" }

        // Only unlocked requests are locked here. An already locked request skips straight to the
        // owner check below.
        if (!dto.isLocked()) {
            val lockResult = lockRemoteReport(id, dto.telemedicineCenterId)
            val lockError = lockResult.error
            // An error for which isAlreadyLocked() holds is tolerated, because the owner check
            // decides the outcome. A network error maps to NoConnection and any other error to
            // FailedToLockReport.
            if (lockError != null && !lockError.isAlreadyLocked()) {
                val failed = if (lockError is ApiError.NetworkError) {
                    StartAnalysisResult.Failed.NoConnection
                } else {
                    StartAnalysisResult.Failed.FailedToLockReport
                }
                return LockForAnalysisResult.Failed(failed)
            }

            if (lockResult.success != null) {
                logger.d { "Report request with id: $id locked successfully" }
            }

            // lockRemoteReport has already refreshed the pending list on success or AlreadyLocked,
            // so this lookup sees the updated cardiologist.
            dto = findIncloudTelemedicineReportRequestDTO(id)
                ?: return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.ReportRequestNotFound)
        }

        // One check covers both cases: locked just now by this user, or locked earlier by someone
        // else.
        if (dto.cardiologistId != userId) {
            return LockForAnalysisResult.Failed(StartAnalysisResult.Failed.LockedByOtherUser)
        }

        return LockForAnalysisResult.Success(dto)
    }

/**
 * The starter reports only true or false, so every starter failure maps to FailedToStartAnalysis.
 */
private suspend fun finishStartAnalysis(dto: IncloudTelemedicineReportRequestDTO): StartAnalysisResult {
        val startedAnalysis = ecgAnalysisStarter.startNewAnalysis(dto)

        if (!startedAnalysis) {
            return StartAnalysisResult.Failed.FailedToStartAnalysis
        }

        logger.d { "Started analysis for record ${dto.ecgRecordInfo.id}, report ${dto.id}" }
        return StartAnalysisResult.Success
    }

/**
     * Builds the ECG report PDF for a telemedicine report: it downloads the record data and
     * analysis, loads the analysis infos and the report, generates the PDF and waits for the result.
     */
    override suspend fun buildEcgReportPdf(
        id: Uuid,
        outputFile: Path
    ): BuildPdfResult {
        // The request must be in the pending or finished list. Nothing is fetched to find it.
        val incloudTelemedicineReportRequestDTO = findIncloudTelemedicineReportRequestDTO(id)
            ?: return BuildPdfResult.Failed.ReportRequestNotFound

        logger.d { "Building ECG report PDF for report ID: $id" }

        // requireAnalysis = true, so the analysis must download or already be cached, while the
        // record data downloads concurrently and is awaited.
        val resultDownload =
            downloadRecordDataAndAnalysis(incloudTelemedicineReportRequestDTO, true)

        if (resultDownload is DownloadRecordDataAndAnalysisResult.Failed) {
            return when (resultDownload) {
                DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis -> BuildPdfResult.Failed.FailedToDownloadAnalysis
                DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData -> BuildPdfResult.Failed.FailedToDownloadRecordData
            }
        }

        // A new repository is built per call. It reads the analysis cache and record data folder
        // filled by the download step above.
        val ecgAnalysisRepository = TelemedicineEcgAnalysisRepository(
            incloudTelemedicineReportRequestDTO,
            dataFileUploader,
            fileCache,
            recordDataFolder
        )

        val resultInfo = ecgAnalysisRepository.loadEcgAnalysisRecordInfo()

        resultInfo.onFailure { error ->
            logger.e(error) { "Failed to load analysis infos; reportId = ${incloudTelemedicineReportRequestDTO.id}" }
        }

        // Missing analysis infos are fatal. The error is published to buildPdfState as well as
        // returned, because no PDF flow is running yet to report it.
        val analyzeRecordModel = resultInfo.getOrNull() ?: run {
            val error = EcgReportPdfState.Error(
                BuildEcgReportPdfResult.Error.FailedToLoadAnalysis,
                "Failed to load analysis infos"
            )
            buildPdfState.update { error }
            return BuildPdfResult.Failed.FailedToBuildPdf(error)
        }

        val resultAnalysisReport = ecgAnalysisRepository.loadEcgReportAndCardio()

        resultAnalysisReport.onFailure { error ->
            logger.e(error) { "Failed to load ecg report; reportId = ${incloudTelemedicineReportRequestDTO.id}" }
        }

        // The report and cardiologist are optional. A load failure is only logged, and the PDF is
        // built with null for both.
        val analysisReport = resultAnalysisReport.getOrNull()

        // The PDF manager is resolved from Koin on each call and given no waveforms. onEach copies
        // every state into buildPdfState as the flow is collected.
        val model = get<EcgReportPdfManager>().buildFullPdfFromDefinition(
            reportId = id,
            recordInfos = analyzeRecordModel,
            ecgReport = analysisReport?.first,
            cardiologist = analysisReport?.second,
            waveforms = emptyList(),
            outputFile = outputFile
        ).onEach { state ->
            buildPdfState.update { state }
        }

        // Only Generated or Error are treated as outcomes. An Idle or Generating result throws
        // IllegalStateException.
        return when (val result = model.waitBuildPdfFinished()) {
            is EcgReportPdfState.Generated -> {
                BuildPdfResult.Success(outputFile)
            }

            is EcgReportPdfState.Error -> {
                BuildPdfResult.Failed.FailedToBuildPdf(result)
            }

            EcgReportPdfState.Idle, EcgReportPdfState.Generating -> error("Unexpected state: $result")
        }
    }

/**
 * Order: make sure of the lock, find the request, ensure the PDF file exists, upload the analysis
 * JSON, upload the PDF, post the report DTO, then refresh in the background. The first failure
 * returns.
 */
override suspend fun sendReport(
        id: Uuid,
        centerId: Uuid,
        message: String
    ): SendReportResult {
        // Make sure the remote report request is locked
        logger.d { "Grantee the remote report request is locked for user " }
        // The lock is requested even if it may already be held. An already-held lock comes back as
        // an endpoint error that is let through below.
        val lockResult = lockRemoteReport(id, centerId)
        lockResult.error?.let { error ->
            val shouldReturn = (error as? ApiError.EndpointError)?.cause !is IncloudLockRemoteReportRequestError.AlreadyLocked
            if (shouldReturn) {
                return if (error is ApiError.NetworkError) {
                    SendReportResult.Failed.NoConnection
                } else {
                    SendReportResult.Failed.FailedToLock(error)
                }
            }
        }

        // Find the dto of the report request
        val dto = findIncloudTelemedicineReportRequestDTO(id)
            ?: return SendReportResult.Failed.ReportRequestNotFound

        // Build the pdf report if necessary and make sure it exists
        val reportFilePath = generateReportPdfFilePath(id, reportsFolder)
        // An existing PDF at the generated path is reused. When one is built, the file must also
        // exist afterwards, even if the result is not Failed.
        if (!fileSystem.exists(reportFilePath)) {
            val result = buildEcgReportPdf(id, reportFilePath)
            val failed = result is BuildPdfResult.Failed || !fileSystem.exists(reportFilePath)
            if (failed) {
                return SendReportResult.Failed.FailedToBuildPdf(result)
            }
        }

        logger.d { "Sending report with id: $id" }

        // Upload ecg json analysis
        val reportJson = fileCache.loadEcgAnalysisJson(id)
            ?: return SendReportResult.Failed.FailedToLoadReportJson
        // The cached analysis supplies the exam id, the report id and the text fields for the
        // report DTO.
        val ecgReport = try {
            json.decodeFromString<EcgReport>(reportJson)
        } catch (ex: Exception) {
            logger.e(ex) { "Failed to decode ecg report from cache with id $id" }
            return SendReportResult.Failed.FailedToLoadReportJson
        }
        // examId is the record id for both uploads. A report without one cannot be sent.
        val examId = ecgReport.examId
            ?: return SendReportResult.Failed.FailedToLoadReportJson
        // The same bytes are uploaded and hashed. peek() reads them for md5 without consuming the
        // buffer the upload reads.
        val reportBuffer = Buffer().also {
            it.writeUtf8(reportJson)
        }
        // The upload progress is awaited until completion, so the next step runs only after this
        // upload ends.
        val uploadAnalysisResult = dataFileUploader.uploadTelemedicineEcgAnalysis(
                centerId = dto.telemedicineCenterId,
                recordId = examId,
                reportId = ecgReport.id,
                source = reportBuffer,
                size = reportBuffer.size,
                md5 = reportBuffer.peek().md5(),
            ).waitForUploadCompletion()
        // Anything other than Completed is a failure. Only a Failed state whose error is caused by
        // the network maps to NoConnection.
        if (uploadAnalysisResult !is UploadProgress.Completed) {
            return if ((uploadAnalysisResult as? UploadProgress.Failed)?.error
                    ?.isCausedByNetworkError() == true
            ) {
                SendReportResult.Failed.NoConnection
            } else {
                SendReportResult.Failed.FailedToUploadAnalysis
            }
        }

        // Upload ecg pdf report
        val pdfSize = fileSystem.metadata(reportFilePath).size
        // The size comes from file metadata, not from the buffer. use closes the file source once
        // the upload has been awaited.
        val uploadPdfResult = fileSystem.source(reportFilePath).buffer().use { buffer ->
            dataFileUploader.uploadTelemedicineEcgReportPdf(
                    centerId = dto.telemedicineCenterId,
                    recordId = examId,
                    reportId = ecgReport.id,
                    source = buffer,
                    size = pdfSize,
                    md5 = buffer.peek().md5(),
                ).waitForUploadCompletion()
        }
        // Same mapping as for the analysis upload, with FailedToUploadPdf for errors not caused by
        // the network.
        if (uploadPdfResult !is UploadProgress.Completed) {
            return if ((uploadPdfResult as? UploadProgress.Failed)?.error
                    ?.isCausedByNetworkError() == true
            ) {
                SendReportResult.Failed.NoConnection
            } else {
                SendReportResult.Failed.FailedToUploadPdf
            }
        }

        // Send report
        val reportDTO = IncloudSendReportDto.V1(
            reportRequestId = id,
            reportDate = ecgReport.reportDate,
            conclusion = ecgReport.conclusion,
            comments = ecgReport.comments,
            analysisUrl = uploadAnalysisResult.url,
            pdfUrl = uploadPdfResult.url,
            reportMessage = message,
        )
        // The URLs come from the two completed uploads, which the checks above have narrowed to
        // Completed.
        val response = api.sendReport(centerId, reportDTO)
        // A network error maps to NoConnection. Every other error is returned inside
        // FailedToSendReport.
        response.error?.let { error ->
            return if (error is ApiError.NetworkError) {
                SendReportResult.Failed.NoConnection
            } else {
                SendReportResult.Failed.FailedToSendReport(error)
            }
        }

        // Refresh the finished remote reports asynchronously
        scope.launch {
            // sendReportRefresh runs in a child coroutine, concurrently with the finished-report
            // refresh, and neither delays the result.
            launch {
                sendReportRefresh()
            }
            refreshFinishedRemoteReportsKeepingScope()
        }

        // Success is returned as soon as the report is posted, before the background refreshes
        // finish.
        return SendReportResult.Success
    }

/**
 * Only finished reports can be toggled. An id that exists only in the pending list gets NotFound.
 */
override suspend fun toggleReportRequestFavorite(id: Uuid): ApiResult2<Unit, Unit> {
        val target = finishedRemoteReports.value.firstOrNull { it.id == id }
            ?: return ApiResult2(error = ApiError.NotFound)

        // The new value is the inverse of the local copy, so a stale list sends the inverse of
        // what it shows.
        val newFavoriteState = !target.isFavorite
        val result = api.setReportRequestFavorite(id, newFavoriteState)

        // On success the in-memory list is patched without a refetch. On error it is left
        // unchanged and the error is logged.
        if (result.success != null) {
            // Update the in-memory list
            finishedRemoteReports.update { list ->
                list.map { item ->
                    if (item.id == id) item.copy(isFavorite = newFavoriteState)
                    else item
                }
            }
        }
        if (result.error != null) {
            logger.e { "Failed to toggle favorite for report $id: ${result.error}" }
        }

        return result
    }

/**
 * requireAnalysis makes a missing analysis fatal, and skipAnalysisDownload leaves the analysis
 * out. allowCachedAnalysisFallback accepts a cached analysis when the download fails.
 */
private suspend fun downloadRecordDataAndAnalysis(
        reportRequest: IncloudTelemedicineReportRequestDTO,
        requireAnalysis: Boolean,
        skipAnalysisDownload: Boolean = false,
        allowCachedAnalysisFallback: Boolean = true
    ): DownloadRecordDataAndAnalysisResult {
        val ecgId = reportRequest.ecgRecordInfo.id
        val reportRequestId = reportRequest.id

        // The record data downloads in the service scope while the analysis downloads on this
        // coroutine. The job is therefore not a child of the caller and is not cancelled with it.
        val downloadRecordDataJob = scope.async {
            downloadRecordDataBlock(
                reportRequest = reportRequest,
                recordId = ecgId,
                reportRequestId = reportRequestId
            )
        }

        val analysisUrl = reportRequest.analysisUrl

        // A skip request or a blank URL yields null, which below counts the same as a failed
        // download.
        val analysisProgress = if (skipAnalysisDownload) {
            logger.d { "Skipping analysis download for report $reportRequestId (requested by caller)." }
            null
        } else if (analysisUrl.isNullOrBlank()) {
            logger.d { "Analysis URL is empty/null for report $reportRequestId. Skipping download." }
            null
        } else {
            downloadAnalysis(reportRequestId, analysisUrl)
        }

        // Determine analysis failure
        // Success if we get a progress event and it's not Error
        // Failure if analysisProgress is null (URL empty or download skipped) or is Error
        val isAnalysisFailed =
            analysisProgress == null || analysisProgress is SyncDownloadProgress.Error

        // Example: requireAnalysis = true, the download ends in Error, a cached JSON exists and
        // the fallback is allowed. The method then goes on to await the record data.
        if (requireAnalysis && isAnalysisFailed) {
            logger.d { "Failed to download analysis for report $reportRequestId; result: $analysisProgress" }

            // Fallback: check local file cache. If the analysis JSON is already cached on disk,
            // we can still proceed without contacting the server.
            val cacheMissing = fileCache.loadEcgAnalysisJson(reportRequestId) == null

            // With the fallback off, or no cached JSON, this returns without awaiting the
            // record-data job.
            if (!allowCachedAnalysisFallback || cacheMissing) {
                if (cacheMissing) logger.d { "No analysis found in cache for report $reportRequestId" }
                return DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis
            }
        }

        // Once the analysis is acceptable, the result depends only on the record-data download.
        return downloadRecordDataJob.await()
    }

/**
 * The download is started first and then observed. Each progress event replaces this report's
 * entry in analysisDownloadProgress, and the value returned by waitForDownloadCompletion is passed
 * back to the caller.
 */
suspend fun downloadAnalysis(reportId: Uuid, analysisUrl: String): SyncDownloadProgress? {
        logger.d { "Starting download analysis for report $reportId" }
        incloudEcgAnalysisDownloader.downloadEcgAnalysis(reportId, analysisUrl)
        return incloudEcgAnalysisDownloader.observeDownload(reportId)
            .onEach { progress ->
                analysisDownloadProgress.update { it + (reportId to progress) }
            }
            .waitForDownloadCompletion()
    }

/**
     * Downloads the record data of [reportRequest], from Incloud when the exam lives there and
     * otherwise from object storage through the record's data URL.
     */
    private suspend fun downloadRecordDataBlock(
        reportRequest: IncloudTelemedicineReportRequestDTO,
        recordId: Uuid,
        reportRequestId: Uuid,
    ): DownloadRecordDataAndAnalysisResult {
        // Each progress event replaces this record's previous entry in the shared map, so
        // observers follow the download until completion.
        val downloadProgressResult = if (reportRequest.isExamInIncloud) {
            // Incloud exams download by record id alone. Progress is stored under the report
            // request id.
            incloudRecordDataDownloader.downloadRecordData(recordId)
            incloudRecordDataDownloader.observeDownload(recordId)
                .onEach { progress -> recordDataDownloadProgress.update { it + (reportRequestId to progress) } }
                .waitForDownloadCompletion()
        } else {
            // Object-storage exams need the record's data URL. A null URL fails before any
            // download starts.
            val dataUrl = when (val recordInfo = reportRequest.ecgRecordInfo) {
                is EcgRecordInfoDTO.V1 -> recordInfo.dataUrl
            } ?: return DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData

            objectStorageRecordDataDownloader.downloadRecordData(recordId, dataUrl)
            objectStorageRecordDataDownloader.observeDownload(recordId)
                .onEach { progress -> recordDataDownloadProgress.update { it + (reportRequestId to progress) } }
                .waitForDownloadCompletion()
        }

        // The progress map keeps the last event, so observers still see the final state after this
        // returns.
        logger.d { "finished download: ecgRecordId $recordId. Download progress: $downloadProgressResult" }
        // Only an Error as the final progress counts as failure.
        return if (downloadProgressResult is SyncDownloadProgress.Error) {
            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData
        } else {
            DownloadRecordDataAndAnalysisResult.Success
        }
    }

// Looks in the pending requests first, then in the finished remote reports.
    private fun findIncloudTelemedicineReportRequestDTO(id: Uuid): IncloudTelemedicineReportRequestDTO? {
        // The pending list is searched first, so when an id is in both lists the pending entry is
        // returned.
        logger.v { "Finding IncloudTelemedicineReportRequestDTO with id: $id" }
        val firstPendingRequest = pendingReportRequests.value.firstOrNull { it.id == id }
        logger.v { "First pending request: $firstPendingRequest" }
        if (firstPendingRequest != null) return firstPendingRequest
        val firstFinishedReport = finishedRemoteReports.value.firstOrNull { it.id == id }
        logger.v { "First finished report: $firstFinishedReport" }
        return firstFinishedReport
    }

    /**
     * Carries either the request with its current lock holder or the StartAnalysisResult failure
     * to return directly.
     */
    private sealed interface LockForAnalysisResult {
        data class Success(
            val dto: IncloudTelemedicineReportRequestDTO
        ) : LockForAnalysisResult

        data class Failed(
            val result: StartAnalysisResult.Failed
        ) : LockForAnalysisResult
    }

/**
 * Proceed opens with whatever analysis is cached. Fail carries the failure for startAnalysis to
 * return.
 */
private sealed interface AnalysisSourceResolution {
        data object Proceed : AnalysisSourceResolution

        data class Fail(
            val result: StartAnalysisResult.Failed
        ) : AnalysisSourceResolution
    }

/**
 * Shared by the retry loop and PDF building. Each caller maps the two failure kinds to its own
 * result type.
 */
sealed interface DownloadRecordDataAndAnalysisResult {
        data object Success : DownloadRecordDataAndAnalysisResult

        sealed interface Failed : DownloadRecordDataAndAnalysisResult {
            data object FailedToDownloadRecordData : Failed

            data object FailedToDownloadAnalysis : Failed
        }
    }

}
