/*
 * Runs a telemedicine center's side of remote ECG report requests. It keeps the center list and
 * the pending and finished request lists in state flows. It locks, unlocks and cancels requests,
 * downloads record data and analysis, builds the report PDF, and uploads the analysis JSON and the
 * PDF before sending the report. The center list follows authentication, and every change to it
 * reloads both request lists. Most operations find a request by id only in the cached lists, so
 * they see what the last refresh stored. sendReport has a fixed order: lock, find, ensure the PDF,
 * load the cached JSON, upload the JSON, upload the PDF, send, then refresh in the background.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlinx.serialization.json.Json

import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.analysis.ecg.services.repository.TelemedicineEcgAnalysisRepository
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.TelemedicineObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.TelemedicineIncloudRecordDataDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.TelemedicineObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfManager
import vet.inpulse.app.shared.analysis.ecg.service.waitBuildPdfFinished
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.app.shared.sync.utils.waitForUploadCompletion
import vet.inpulse.app.telemedicineCenter.isAlreadyLocked
import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.app.telemedicineCenter.service.BuildPdfResult
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.StartAnalysisResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.app.util.generateReportPdfFilePath
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.apis.datasync.DataFileUploaderApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudCancelReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudLockRemoteReportRequestError
import vet.inpulse.core.client.apis.incloud.IncloudSendReportDto
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.md5
import vet.inpulse.shared.utils.toUuid

/**
 * The default scope uses a SupervisorJob, so a failing background refresh or download launched on
 * it does not cancel the others. Clock is injectable and only stamps refresh times. Because the
 * class implements KoinComponent, buildEcgReportPdf can resolve the PDF manager from Koin instead
 * of taking it in the constructor.
 */
@Suppress("LongParameterList", "TooManyFunctions")
class IncloudTelemedicineService(
    private val api: IncloudApi,
    private val authManager: AuthenticationManager,
    private val dataFileUploader: DataFileUploaderApi,
    private val incloudRecordDataDownloader: TelemedicineIncloudRecordDataDownloader,
    private val objectStorageRecordDataDownloader: TelemedicineObjectStorageRecordDataDownloader,
    private val incloudEcgAnalysisDownloader: TelemedicineObjectStorageEcgAnalysisDownloader,
    private val fileCache: EcgAnalysisFileCache,
    private val ecgAnalysisStarter: EcgAnalysisStarter,
    private val reportsFolder: Path,
    private val recordDataFolder: Path,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
    private val clock: Clock = Clock.System,
    private val fileSystem: FileSystem,
) : TelemedicineService, KoinComponent {

    private val logger: LoggerInterface = telemedicineLogModule.getLogger(this::class)

    /**
     * Each authentication emission triggers one suspending API call. A null authentication and an
     * API error both give an empty list. Eager sharing starts collecting at construction, and
     * readers see emptyList until the first result arrives. StateFlow drops emissions equal to the
     * current value, so an unchanged center list does not cause a new refresh in init.
     */
    override val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>> = authManager.currentAuthentication
        .map { authentication ->
            if (authentication == null) {
                emptyList()
            } else {
                api.getMyTelemedicineCenters().success ?: emptyList()
            }
        }
        .stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList(),
        )

    /**
     * The whole list is replaced only on a successful refresh. An error result leaves the previous
     * list in place.
     */
    override val pendingReportRequests = MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>>(emptyList())

    override val isRefreshingPendingReportRequests: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Epoch milliseconds from the injected clock. It stays null until the first successful refresh
     * and is not changed by a failed one.
     */
    override val refreshDatePendingReportRequests: MutableStateFlow<Long?> = MutableStateFlow(null)

    override val finishedRemoteReports = MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>>(emptyList())
    override val isRefreshingFinishedRemoteReports = MutableStateFlow(false)
    override val refreshDateFinishedRemoteReports = MutableStateFlow<Long?>(null)

    override val buildPdfState = MutableStateFlow<EcgReportPdfState?>(null)

    /**
     * Mirrors every progress value the record data downloader emits inside
     * downloadRecordDataAndAnalysis. It starts as Idle until the first download.
     */
    override val recordDataDownloadProgress = MutableStateFlow<SyncDownloadProgress>(
        SyncDownloadProgress.Idle(
            Uuid.random(),
        ),
    )

    /**
     * Mirrors every progress value emitted by downloadAnalysis.
     */
    override val analysisDownloadProgress = MutableStateFlow<SyncDownloadProgress>(
        SyncDownloadProgress.Idle(
            Uuid.random(),
        ),
    )

    /**
     * Unknown keys are ignored, so cached report JSON with fields that EcgReport lacks still
     * decodes in sendReport.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The collectLatest action has no scope receiver, so the pending refresh is launched on the
     * outer collector coroutine. A new center list therefore cancels only an in-progress
     * finished-list refresh, not the pending one. The initial empty list also passes through here,
     * so both refreshes run once at startup even when no one is logged in.
     */
    init {
        // refresh the report lists whenever the available telemedicine centers change
        scope.launch(AppDispatchers.io) {
            telemedicineCenters.collectLatest {
                launch { refreshPendingReportsRequests() }
                refreshFinishedRemoteReports()
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override suspend fun refreshPendingReportsRequests(): Result<List<IncloudTelemedicineReportRequestDTO>> {
        // Sets the refreshing flag, calls the API and, on success, replaces the list and stamps
        // the time before clearing the flag. Anything thrown in the block, including by
        // getOrThrow, is returned as Result.failure instead of being propagated.
        return try {
            logger.d {
                "Refreshing open reports"
            }

            isRefreshingPendingReportRequests.update { true }
            val res = api.getPendingRecordsToBeReported()

            res.success?.let { pendingReports ->
                logger.d {
                    "Refresh open reports: $pendingReports"
                }
                pendingReportRequests.update { pendingReports }
                refreshDatePendingReportRequests.update { clock.now().toEpochMilliseconds() }
            }

            isRefreshingPendingReportRequests.update { false }

            logger.d {
                "Refresh pending reports completed"
            }
            Result.success(res.getOrThrow())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override suspend fun refreshFinishedRemoteReports(): Result<List<IncloudTelemedicineReportRequestDTO>> {
        // Works the same way as the pending refresh, but for the finished-report list, its flag
        // and its date.
        return try {
            logger.d {
                "Refreshing finished reports"
            }

            isRefreshingFinishedRemoteReports.update { true }
            val res = api.getMyFinishedReportRequests()

            res.success?.let { finishedReports ->
                logger.d {
                    "Refresh finished reports: $finishedReports"
                }
                finishedRemoteReports.update { finishedReports }
                refreshDateFinishedRemoteReports.update { clock.now().toEpochMilliseconds() }
            }

            isRefreshingFinishedRemoteReports.update { false }
            Result.success(res.getOrThrow())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    override fun observeIncloudTelemedicineReportRequestDTO(id: Uuid): Flow<IncloudTelemedicineReportRequestDTO?> =
        logger.d {
            "Requesting IncloudTelemedicineReportRequestDTO with id: $id"
        }.let {
            // The source list is chosen once, at call time. A request that later moves from
            // pending to finished is not followed, and null is emitted if the id disappears from
            // the chosen list.
            val flow = if (pendingReportRequests.value.any { it.id == id }) {
                pendingReportRequests
            } else {
                finishedRemoteReports
            }.map { reports -> reports.firstOrNull { it.id == id } }

            flow
        }

    @Suppress("ReturnCount")
    override suspend fun lockRemoteReport(
        id: Uuid,
        centerId: Uuid,
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError> {
        logger.d {
            "Locking open report request with id: $id"
        }
        // After a successful lock, the pending list is reloaded and awaited. A caller such as
        // startAnalysis that reads the list again afterwards then sees the updated lock and
        // cardiologist fields. The raw API result is returned unchanged whatever the outcome.
        val result = api.lockReportRequest(
            telemedicineCenterId = centerId,
            reportRequestId = id,
        )

        if (result.success != null) {
            refreshPendingReportsRequests()
        }

        if (result.error is ApiError.EndpointError) {
            // The endpoint error's cause is read as this endpoint's error type. Only AlreadyLocked
            // triggers a reload, because the local copy then shows an unlocked request that the
            // server holds locked. Any other error leaves the lists untouched.
            @Suppress("UNCHECKED_CAST")
            val error = (result.error as ApiError.EndpointError).cause
                as IncloudLockRemoteReportRequestError?

            when (error) {
                IncloudLockRemoteReportRequestError.AlreadyLocked -> {
                    refreshPendingReportsRequests()
                }

                else -> {
                    // Do nothing
                }
            }
        }

        return result
    }

    @Suppress("ReturnCount")
    override suspend fun unlockRemoteReport(
        id: Uuid,
        centerId: Uuid,
        reason: String,
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError> {
        logger.d {
            "Unlocking open report request with id: $id"
        }
        // Same structure as lockRemoteReport. A success or an AlreadyUnlocked error reloads the
        // pending list before the result is returned.
        val result = api.unlockReportRequest(
            telemedicineCenterId = centerId,
            reportRequestId = id,
            reason = reason,
        )

        if (result.success != null) {
            refreshPendingReportsRequests()
        }

        if (result.error is ApiError.EndpointError) {
            @Suppress("UNCHECKED_CAST")
            val error = (result.error as ApiError.EndpointError).cause
                as IncloudUnlockRemoteReportRequestError?

            when (error) {
                IncloudUnlockRemoteReportRequestError.AlreadyUnlocked -> {
                    refreshPendingReportsRequests()
                }

                else -> {
                    // Do nothing
                }
            }
        }

        return result
    }

    override suspend fun cancelRemoteReportRequest(
        id: Uuid,
        centerId: Uuid,
        reason: TelemedicineReportRequestCancelReason,
        comment: String,
    ): ApiResult2<Unit, IncloudCancelReportRequestError> {
        logger.d {
            "Cancelling open report request with id: $id"
        }
        // Arguments are positional in the order center, request, reason, comment. On success both
        // lists are reloaded on the service scope and not awaited, so the caller gets the result
        // at once. The pending reload runs as a child, concurrently with the finished reload.
        val result = api.cancelReportRequestFromTelemedicineCenter(
            centerId,
            id,
            reason,
            comment,
        )

        if (result.success != null) {
            scope.launch {
                launch { refreshPendingReportsRequests() }
                refreshFinishedRemoteReports()
            }
        }

        return result
    }

    @Suppress("ReturnCount", "CyclomaticComplexMethod")
    override suspend fun startAnalysis(id: Uuid): StartAnalysisResult {
        // The request must already be in a cached list, and a user must be logged in. An unlocked
        // request is locked first and then read again. The logged-in user must be its
        // cardiologist. Record data is downloaded, but the analysis is optional here, and only
        // then is the local analysis started.
        var reportRequest = findIncloudTelemedicineReportRequestDTO(id)
            ?: return StartAnalysisResult.Failed.ReportRequestNotFound

        val loggedInUserId = authManager.currentUserId.value?.toUuid()
            ?: return StartAnalysisResult.Failed.UserNotLoggedIn

        logger.d {
            "Starting analysis for record ${reportRequest.ecgRecordInfo.id}, report $id"
        }

        // lock the remote report
        if (!reportRequest.isLocked) {
            val lockResult = lockRemoteReport(id, reportRequest.telemedicineCenterId)
            // Fails only when an error is present and isAlreadyLocked() returns false. Cases: no
            // error continues; an error with true continues; an error with null also continues
            // because of the true default; an error with false returns FailedToLockReport.
            if (lockResult.error != null && !(lockResult.error?.isAlreadyLocked() ?: true)) {
                return StartAnalysisResult.Failed.FailedToLockReport
            }

            if (lockResult.success != null) {
                logger.d {
                    "Report request with id: $id locked successfully"
                }
            }

            // Read again because lockRemoteReport has already awaited a pending-list reload. The
            // fresh copy reflects the lock and who holds it.
            reportRequest = findIncloudTelemedicineReportRequestDTO(id)
                ?: return StartAnalysisResult.Failed.ReportRequestNotFound
        }

        // This also catches the AlreadyLocked case. The reloaded request then names the other
        // cardiologist, and the method returns LockedByOtherUser.
        if (reportRequest.cardiologistId != loggedInUserId) {
            return StartAnalysisResult.Failed.LockedByOtherUser
        }

        // download record raw data and ecg analysis
        val downloadResult = downloadRecordDataAndAnalysis(reportRequest, false)
        // With requireAnalysis false, only the record data result is returned, so this failure
        // always means the record data did not download.
        if (downloadResult is DownloadRecordDataAndAnalysisResult.Failed) {
            return StartAnalysisResult.Failed.FailedToDownloadRecordData
        }

        // start analysis
        val analysisStartResult = ecgAnalysisStarter.startNewAnalysis(reportRequest)
        // startNewAnalysis reports success as a Boolean; false ends the method without changing
        // any state here.
        if (!analysisStartResult) {
            return StartAnalysisResult.Failed.FailedToStartAnalysis
        }

        logger.d {
            "Started analysis for record ${reportRequest.ecgRecordInfo.id}, report $id"
        }

        return StartAnalysisResult.Success
    }

    @Suppress("ReturnCount", "CyclomaticComplexMethod")
    override suspend fun buildEcgReportPdf(
        id: Uuid,
        outputFile: Path,
    ): BuildPdfResult {
        // Needs the request in a cached list. It downloads record data and requires an analysis,
        // either freshly downloaded or already cached. It then loads analysis infos, which are
        // mandatory, and report plus cardiologist, which are optional. Finally it streams PDF
        // build states into buildPdfState until a terminal state is reached.
        val reportRequest = findIncloudTelemedicineReportRequestDTO(id)
            ?: return BuildPdfResult.Failed.ReportRequestNotFound

        logger.d {
            "Building ECG report PDF for report ID: $id"
        }

        // download record raw data and ecg analysis
        val downloadResult = downloadRecordDataAndAnalysis(reportRequest, true)
        if (downloadResult is DownloadRecordDataAndAnalysisResult.Failed) {
            // The when is exhaustive over the sealed Failed type, so each download failure maps to
            // its own BuildPdfResult.
            return when (downloadResult) {
                is DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis -> {
                    BuildPdfResult.Failed.FailedToDownloadAnalysis
                }

                is DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData -> {
                    BuildPdfResult.Failed.FailedToDownloadRecordData
                }
            }
        }

        // build the PDF report
        val analysisRepo = TelemedicineEcgAnalysisRepository(
            reportRequest,
            dataFileUploader,
            fileCache,
            recordDataFolder,
        )

        val ecgInfos = analysisRepo.loadEcgAnalysisRecordInfo()
            .onFailure { ex ->
                logger.e(ex) {
                    "Failed to load analysis infos; reportId = ${reportRequest.id}"
                }
            }.getOrNull()

        // The error state is published to buildPdfState here, because the PDF flow below never
        // starts in this path.
        if (ecgInfos == null) {
            val state = EcgReportPdfState.Error.FailedToLoadAnalysis
            buildPdfState.update { state }
            return BuildPdfResult.Failed.FailedToBuildPdf(state)
        }

        // A failure here is only logged. The PDF is still built, with null report and
        // cardiologist.
        val ecgReportAndCardio = analysisRepo.loadEcgReportAndCardio()
            .onFailure { ex ->
                logger.e(ex) {
                    "Failed to load ecg report; reportId = ${reportRequest.id}"
                }
            }
            .getOrNull()

        // Resolved from Koin on every call.
        val pdfManager: EcgReportPdfManager = get()
        // The image list is always empty. onEach copies each state into buildPdfState, but only
        // while waitBuildPdfFinished collects the flow.
        val pdfFlow = pdfManager.buildFullPdfFromDefinition(
            id = id,
            ecgInfo = ecgInfos,
            report = ecgReportAndCardio?.first,
            cardiologist = ecgReportAndCardio?.second,
            imageBytesList = emptyList(),
            outputFile = outputFile,
        ).onEach { state ->
            buildPdfState.update { state }
        }

        // Generated maps to success and Error carries its state into the failure. Any other
        // terminal state throws IllegalStateException through error().
        return when (val state = pdfFlow.waitBuildPdfFinished()) {
            is EcgReportPdfState.Generated -> BuildPdfResult.Success
            is EcgReportPdfState.Error -> BuildPdfResult.Failed.FailedToBuildPdf(state)
            else -> error("Unexpected state: $state")
        }
    }

    @Suppress("ReturnCount", "LongMethod", "CyclomaticComplexMethod")
    override suspend fun sendReport(
        id: Uuid,
        centerId: Uuid,
        message: String,
    ): SendReportResult {
        // grantee the remote report request is locked
        logger.d {
            "Grantee the remote report request is locked for user "
        }
        // The lock is always attempted, even when the request already looks locked. Only the
        // AlreadyLocked endpoint error is tolerated; any other error, including a non-endpoint
        // one, returns FailedToLock. The safe casts here give null instead of throwing for an
        // unexpected cause type.
        val lockResult = lockRemoteReport(id, centerId)
        if (lockResult.error != null) {
            @Suppress("UNCHECKED_CAST")
            val error = ((lockResult.error as? ApiError.EndpointError)?.cause)
                as? IncloudLockRemoteReportRequestError

            if (error !is IncloudLockRemoteReportRequestError.AlreadyLocked) {
                return SendReportResult.Failed.FailedToLock(lockResult.error!!)
            }
        }

        val reportRequest = findIncloudTelemedicineReportRequestDTO(id)
            ?: return SendReportResult.Failed.ReportRequestNotFound

        // check if report PDF is built
        val reportPdf = generateReportPdfFilePath(id, reportsFolder)
        // A PDF is built only if none exists at the path derived from the id, so an existing file
        // is sent unchanged. The second existence check also rejects a build that reported success
        // but left no file.
        if (!fileSystem.exists(reportPdf)) {
            val pdfBuilt = buildEcgReportPdf(id, reportPdf)
            if (pdfBuilt is BuildPdfResult.Failed || !fileSystem.exists(reportPdf)) {
                return SendReportResult.Failed.FailedToBuildPdf(pdfBuilt)
            }
        }

        logger.d {
            "Sending report with id: $id"
        }

        // The cached JSON text is both decoded and uploaded, so the uploaded bytes match what was
        // parsed.
        val reportFromCache = fileCache.loadEcgAnalysisJson(id)
            ?: return SendReportResult.Failed.FailedToLoadReportJson

        val ecgReport = try {
            json.decodeFromString(EcgReport.serializer(), reportFromCache)
        } catch (ex: Exception) {
            logger.e(ex) {
                "Failed to decode ecg report from cache with id $id"
            }
            return SendReportResult.Failed.FailedToLoadReportJson
        }

        // examId is needed for both upload targets. A report without one fails with the same
        // result as an unreadable report.
        val examId = ecgReport.examId ?: return SendReportResult.Failed.FailedToLoadReportJson

        // upload analysis json, then pdf
        val bufferReportJson = Buffer().apply {
            writeUtf8(reportFromCache)
        }
        // peek reads a copy of the buffered bytes, so hashing leaves the buffer full for the
        // upload. The size is taken from the same buffer before any bytes are consumed.
        val md5ReportJson = md5(bufferReportJson.peek())
        val uploadAnalysisProgress = dataFileUploader.uploadTelemedicineEcgAnalysis(
            telemedicineCenterId = reportRequest.telemedicineCenterId,
            examId = examId,
            egcRecordId = ecgReport.id,
            source = bufferReportJson,
            size = bufferReportJson.size,
            md5 = md5ReportJson,
        ).waitForUploadCompletion()
        if (uploadAnalysisProgress !is UploadProgress.Completed) {
            return SendReportResult.Failed.FailedToUploadAnalysis
        }

        // upload pdf
        val pdfSize = fileSystem.metadata(reportPdf).size
        // The upload runs and completes inside use, so the file source stays open until
        // waitForUploadCompletion returns and is closed afterwards. The hash is computed over a
        // peeked view before the source itself is streamed.
        val uploadPdfProgress = fileSystem.source(reportPdf).buffer().use {
            val md5Pdf = md5(it.peek())
            dataFileUploader.uploadTelemedicineEcgReportPdf(
                telemedicineCenterId = reportRequest.telemedicineCenterId,
                examId = examId,
                egcRecordId = ecgReport.id,
                source = it,
                size = pdfSize,
                md5 = md5Pdf,
            ).waitForUploadCompletion()
        }
        if (uploadPdfProgress !is UploadProgress.Completed) {
            return SendReportResult.Failed.FailedToUploadPdf
        }

        // send report
        val sendReportDTO = IncloudSendReportDto.V1(
            reportRequestId = id,
            reportDate = ecgReport.reportDate,
            conclusion = ecgReport.conclusion,
            comments = ecgReport.comments,
            analysisUrl = uploadAnalysisProgress.url,
            pdfUrl = uploadPdfProgress.url,
            cardiologyNotes = message,
        )
        // The URLs come from the two Completed upload progresses, which the earlier checks
        // smart-cast. Report date, conclusion and comments come from the decoded cached report,
        // and the caller's message becomes the cardiology notes.
        val res = api.sendReport(centerId, sendReportDTO)
        if (res.error != null) {
            return SendReportResult.Failed.FailedToSendReport(res.error!!)
        }

        // The reload runs on the service scope and is not awaited, so Success is returned before
        // the lists change.
        scope.launch {
            launch { refreshPendingReportsRequests() }
            refreshFinishedRemoteReports()
        }

        return SendReportResult.Success
    }

    @Suppress("ReturnCount")
    private suspend fun downloadRecordDataAndAnalysis(
        reportRequest: IncloudTelemedicineReportRequestDTO,
        requireAnalysis: Boolean,
    ): DownloadRecordDataAndAnalysisResult {
        // Record data downloads in an async on the service scope while the analysis downloads in
        // the calling coroutine, so both run at once. The async belongs to the service scope, not
        // the caller. An early FailedToDownloadAnalysis return therefore leaves the record
        // download running in the background.
        val recordId = reportRequest.ecgRecordInfo.id
        val id = reportRequest.id

        val recordDataDownload = scope.async {
            objectStorageRecordDataDownloader.downloadRecordData(recordId, reportRequest)
            val progress = objectStorageRecordDataDownloader.observeDownload(recordId)
                .onEach {
                    recordDataDownloadProgress.update { _ ->
                        it
                    }
                }.waitForDownloadCompletion()
            // Only an Error terminal state counts as failure. Any other state returned by
            // waitForDownloadCompletion is treated as success.
            if (progress is SyncDownloadProgress.Error) {
                DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData
            } else {
                DownloadRecordDataAndAnalysisResult.Success
            }
        }
        val analysisUrl = reportRequest.analysisUrl
        // A null or blank URL skips the download and leaves analysisDownload null. For
        // startAnalysis that is not a failure.
        val analysisDownload = if (!analysisUrl.isNullOrBlank()) {
            downloadAnalysis(id, analysisUrl)
        } else {
            logger.d {
                "Analysis URL is empty/null for report $id. Skipping download."
            }
            null
        }

        if (requireAnalysis) {
            // A missing URL or an Error falls back to the cache. For example, a null analysisUrl
            // with JSON cached from an earlier run passes, and the result is whatever the record
            // data download returns.
            val isError = analysisDownload == null || analysisDownload is SyncDownloadProgress.Error
            if (isError) {
                logger.d {
                    "Failed to download analysis for report $id; result: $analysisDownload"
                }
                val analysisFromCache = fileCache.loadEcgAnalysisJson(id)
                if (analysisFromCache == null) {
                    logger.d {
                        "No analysis found in cache for report $id"
                    }
                    return DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis
                }
            }
        }

        return recordDataDownload.await()
    }

    /**
     * Starts the download, then observes it by report id. Each progress value is copied into
     * analysisDownloadProgress, and the terminal progress is returned.
     */
    suspend fun downloadAnalysis(
        reportId: Uuid,
        analysisUrl: String,
    ): SyncDownloadProgress {
        logger.d {
            "Starting download analysis for report $reportId"
        }
        incloudEcgAnalysisDownloader.downloadEcgAnalysis(reportId, analysisUrl)

        return incloudEcgAnalysisDownloader.observeDownload(reportId)
            .onEach {
                analysisDownloadProgress.update { _ ->
                    it
                }
            }.waitForDownloadCompletion()
    }

    /**
     * Looks only at cached values and makes no network call. The pending list wins over the
     * finished list, and null is returned when neither holds the id.
     */
    private fun findIncloudTelemedicineReportRequestDTO(id: Uuid)
        : IncloudTelemedicineReportRequestDTO? {
        logger.v {
            "Finding IncloudTelemedicineReportRequestDTO with id: $id"
        }

        val firstPendingRequest =
            pendingReportRequests.value.firstOrNull { it.id == id }

        logger.v {
            "First pending request: $firstPendingRequest"
        }

        return firstPendingRequest ?: run {
            val firstFinishedReport =
                finishedRemoteReports.value.firstOrNull { it.id == id }

            logger.v {
                "First finished report: $firstFinishedReport"
            }

            firstFinishedReport
        }
    }

    /**
     * startAnalysis treats any Failed as a record data failure, while buildEcgReportPdf maps each
     * Failed variant to its own result.
     */
    sealed interface DownloadRecordDataAndAnalysisResult {
        data object Success : DownloadRecordDataAndAnalysisResult

        sealed interface Failed : DownloadRecordDataAndAnalysisResult {
            data object FailedToDownloadRecordData : Failed
            data object FailedToDownloadAnalysis : Failed
        }
    }
}
