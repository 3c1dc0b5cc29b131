/*
 * Coordinates a telemedicine center's remote ECG report requests: it lists them, locks, unlocks
 * and cancels them, downloads their record data and analysis, builds the report PDF and sends the
 * finished report back. Every flow starts from the current authentication, which loads the center
 * list; a non-empty list triggers refreshes of the pending and finished request lists. Those lists
 * are held in state flows, and the later operations look their request DTOs up there, so a request
 * is only usable after a refresh has loaded it. Progress for downloads and PDF building is
 * mirrored into shared state flows that all callers see. Background refreshes run in the injected
 * scope and are not awaited by the methods that start them.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import okio.Buffer
import okio.Path
import okio.FileSystem
import okio.buffer
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisFileCache
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.TelemedicineObjectStorageEcgAnalysisDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.TelemedicineIncloudRecordDataDownloader
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.TelemedicineObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.waitBuildPdfFinished
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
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
 * Koin-aware so that the analysis repository and the PDF service can be resolved per report with
 * runtime parameters. The scope defaults to a SupervisorJob scope, so one failed background
 * refresh does not cancel the others.
 */
internal class IncloudTelemedicineService(
    private val api: IncloudApi,
    private val authManager: AuthenticationManager,
    private val dataFileUploader: DataFileUploaderApi,
    private val incloudRecordDataDownloader: TelemedicineIncloudRecordDataDownloader,
    private val objectStorageRecordDataDownloader: TelemedicineObjectStorageRecordDataDownloader,
    private val incloudEcgAnalysisDownloader: TelemedicineObjectStorageEcgAnalysisDownloader,
    private val fileCache: EcgAnalysisFileCache,
    private val ecgAnalysisStarter: EcgAnalysisStarter,
    private val reportsFolder: Path,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
    private val clock: Clock = Clock.System,
    private val fileSystem: FileSystem,
) : TelemedicineService, KoinComponent {
    private val logger: LoggerInterface = telemedicineLogModule.getLogger(this::class)

    /**
     * Re-fetched on every emission of the current authentication; a null authentication gives an
     * empty list. Eager sharing starts collecting as soon as the object is built, and empty is the
     * value until the first fetch finishes.
     */
    override val telemedicineCenters: StateFlow<List<IncloudTelemedicineCenterDTO>> =
        authManager.currentAuthentication
            .map { authentication ->
                if (authentication == null) {
                    emptyList()
                } else {
                    // A failed fetch (null success) gives an empty list, which the init block
                    // treats as "no centers" and so does not refresh the report lists.
                    api.getTelemedicineCenters().success.orEmpty()
                }
            }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Replaced as a whole by each successful refreshPendingReportsRequests; it is read by the
     * lookup and observe methods and is searched before the finished list.
     */
    override val pendingReportRequests: MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>> = MutableStateFlow(
        emptyList()
    )
    override val isRefreshingPendingReportRequests = MutableStateFlow(false)
    /**
     * Epoch milliseconds of the last successful pending refresh; stays null until one succeeds.
     */
    override val refreshDatePendingReportRequests: MutableStateFlow<Long?> = MutableStateFlow(null)

    /**
     * Replaced as a whole by each successful refreshFinishedRemoteReports; it is the fallback
     * source for id lookups.
     */
    override val finishedRemoteReports: MutableStateFlow<List<IncloudTelemedicineReportRequestDTO>> = MutableStateFlow(
        emptyList()
    )
    override val isRefreshingFinishedRemoteReports = MutableStateFlow(false)
    override val refreshDateFinishedRemoteReports: MutableStateFlow<Long?> = MutableStateFlow(null)

    /**
     * Mirrors every progress state emitted while buildEcgReportPdf builds a PDF; it keeps the last
     * state after the build ends.
     */
    override val buildPdfState: MutableStateFlow<EcgReportPdfState> = MutableStateFlow(EcgReportPdfState.Idle)

    /**
     * Starts as Idle with a random id. Both record-data downloaders write to it in turn, so during
     * the fallback it shows the object-storage download's progress.
     */
    override val recordDataDownloadProgress: MutableStateFlow<SyncDownloadProgress> =
        MutableStateFlow(SyncDownloadProgress.Idle(Uuid.random()))

    /**
     * Written by downloadAnalysis for every progress state, Idle included.
     */
    override val analysisDownloadProgress: MutableStateFlow<SyncDownloadProgress> =
        MutableStateFlow(SyncDownloadProgress.Idle(Uuid.random()))

    /**
     * Unknown keys are ignored, so cached analysis JSON that holds fields EcgReport lacks still
     * decodes in sendReport.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Whenever a non-empty center list is emitted, both report lists are refreshed. The two
     * launches are children of the outer collecting coroutine, so they run side by side and do not
     * hold up collection of the next center list.
     */
    init {
        scope.launch(AppDispatchers.io) {
            telemedicineCenters
                .collectLatest { telemedicineCenters ->
                    if (telemedicineCenters.isNotEmpty()) {
                        launch { refreshPendingReportsRequests() }
                        launch { refreshFinishedRemoteReports() }
                    }
                }
        }
    }

    /**
     * Wraps the fetch in runCatching, so a thrown exception becomes a failed Result. A fetch
     * without a success value leaves the current list and refresh date unchanged and only the
     * returned Result carries the outcome.
     */
    override suspend fun refreshPendingReportsRequests(): Result<List<IncloudTelemedicineReportRequestDTO>> {
        return runCatching {
            logger.d { "Refreshing open reports" }
            isRefreshingPendingReportRequests.update { true }

            val reportResponse = api.getPendingRecordsToBeReported()
            reportResponse.success?.let {
                logger.d { "Refresh open reports: $it" }
                // The whole list is replaced, so requests the server no longer returns disappear
                // from local lookups.
                pendingReportRequests.update { _ -> it }
                refreshDatePendingReportRequests.update { clock.now().toEpochMilliseconds() }
            }
            isRefreshingPendingReportRequests.update { false }
            logger.d { "Refresh pending reports completed" }

            // The value or failure comes from getOrThrow on the API response; anything it throws
            // is turned into the Result's failure by runCatching.
            reportResponse.getOrThrow()
        }
    }

    /**
     * Works like refreshPendingReportsRequests but for finished requests, writing
     * finishedRemoteReports and its own flag and date.
     */
    override suspend fun refreshFinishedRemoteReports(): Result<List<IncloudTelemedicineReportRequestDTO>> {
        return runCatching {
            logger.d { "Refreshing finished reports" }
            isRefreshingFinishedRemoteReports.update { true }

            val reportResponse = api.getMyFinishedReportRequests()
            reportResponse.success?.let {
                logger.d { "Refresh finished reports: $it" }
                finishedRemoteReports.update { _ -> it }
                refreshDateFinishedRemoteReports.update { clock.now().toEpochMilliseconds() }
            }
            isRefreshingFinishedRemoteReports.update { false }

            reportResponse.getOrThrow()
        }
    }

    override fun observeIncloudTelemedicineReportRequestDTO(id: Uuid): Flow<IncloudTelemedicineReportRequestDTO?> {
        logger.d { "Requesting IncloudTelemedicineReportRequestDTO with id: $id" }

        // The source list is chosen once, at call time. If the id is in neither list, the finished
        // list is used, and null is emitted while no element matches.
        val reportFlow =
            if (pendingReportRequests.value.any { it.id == id }) {
                pendingReportRequests
            } else {
                finishedRemoteReports
            }

        // Each emission of the chosen list is mapped to the matching element, so later refreshes
        // reach the observer. A request observed from the pending list that later moves to the
        // finished list yields null here, because the source is not switched.
        return reportFlow
            .map { reports -> reports.firstOrNull { it.id == id } }
    }

    /**
     * After a successful lock, or an AlreadyLocked endpoint error, the pending list is refreshed
     * and awaited so the local DTO shows the new lock state. startAnalysis relies on this when it
     * reloads the DTO. Other errors are returned without a refresh.
     */
    override suspend fun lockRemoteReport(
        id: Uuid,
        centerId: Uuid,
    ): ApiResult2<Unit, IncloudLockRemoteReportRequestError> {
        logger.d { "Locking open report request with id: $id" }
        val result = api.lockReportRequest(centerId, id)

        if (result.success != null) {
            refreshPendingReportsRequests()
        }
        if ((result.error as? ApiError.EndpointError)?.cause is IncloudLockRemoteReportRequestError.AlreadyLocked) {
            refreshPendingReportsRequests()
        }

        return result
    }

    /**
     * Mirrors lockRemoteReport: the pending list is refreshed and awaited after success or an
     * AlreadyUnlocked endpoint error, and the API result is returned as is.
     */
    override suspend fun unlockRemoteReport(
        id: Uuid,
        centerId: Uuid,
        reason: String,
    ): ApiResult2<Unit, IncloudUnlockRemoteReportRequestError> {
        logger.d { "Unlocking open report request with id: $id" }
        val result = api.unlockReportRequest(centerId, id, reason)
        if (result.success != null) {
            refreshPendingReportsRequests()
        }
        if ((result.error as? ApiError.EndpointError)?.cause is IncloudUnlockRemoteReportRequestError.AlreadyUnlocked) {
            refreshPendingReportsRequests()
        }
        return result
    }

    override suspend fun cancelRemoteReportRequest(
        id: Uuid,
        centerId: Uuid,
        reason: TelemedicineReportRequestCancelReason,
        comment: String,
    ): ApiResult2<Unit, IncloudCancelReportRequestError> {
        logger.d { "Cancelling open report request with id: $id" }
        val result = api.cancelReportRequestFromTelemedicineCenter(
            telemedicineCenterId = centerId,
            id = id,
            reason = reason,
            comment = comment,
        )

        // Both lists are refreshed in the background, pending in a child and finished in the
        // parent coroutine, at the same time. This method returns before either refresh finishes,
        // so callers reading the lists right away may still see the cancelled request.
        if (result.success != null) {
            scope.launch {
                launch {
                    refreshPendingReportsRequests()
                }
                refreshFinishedRemoteReports()
            }
        }

        return result
    }

    /**
     * Steps run in this order: find the DTO, check the user is logged in, lock the request if
     * needed, reload it, check ownership, download record data, then start the analysis. Each step
     * that fails returns its own Failed result, and later steps are skipped.
     */
    override suspend fun startAnalysis(id: Uuid): StartAnalysisResult {
        var reportRequestDTO = findIncloudTelemedicineReportRequestDTO(id)
            ?: return StartAnalysisResult.Failed.ReportRequestNotFound

        val userId = authManager.currentUserId.value?.toUuid()
            ?: return StartAnalysisResult.Failed.UserNotLoggedIn

        logger.d { "Starting analysis for record ${reportRequestDTO.ecgRecordInfo.id}, report $id" }

        if (!reportRequestDTO.isLocked) {
            logger.d { "Locking open report request with id: $id" }
            val lockResult = lockRemoteReport(id, reportRequestDTO.telemedicineCenterId)
            val lockError = lockResult.error
            // Errors for which isAlreadyLocked() is true are tolerated, because ownership is
            // decided by the cardiologist check below and not by the lock call.
            if (lockError != null && !lockError.isAlreadyLocked()) {
                return StartAnalysisResult.Failed.FailedToLockReport
            }

            // The lock refreshes the pending requests, so reload the DTO
            reportRequestDTO = findIncloudTelemedicineReportRequestDTO(id)
                ?: return StartAnalysisResult.Failed.ReportRequestNotFound
        }

        // Also applies to requests that were already locked before this call: if the request's
        // cardiologistId is not the current user's id, the analysis is refused.
        if (reportRequestDTO.cardiologistId != userId) {
            return StartAnalysisResult.Failed.LockedByOtherUser
        }

        // With requireAnalysis false the analysis download result is ignored and only the
        // record-data outcome decides, so any Failed here is reported as a record-data failure.
        when (downloadRecordDataAndAnalysis(reportRequestDTO, requireAnalysis = false)) {
            is DownloadRecordDataAndAnalysisResult.Failed -> {
                return StartAnalysisResult.Failed.FailedToDownloadRecordData
            }

            DownloadRecordDataAndAnalysisResult.Success -> {}
        }

        val startAnalysisResult = ecgAnalysisStarter.startNewAnalysis(reportRequestDTO)
        if (!startAnalysisResult) {
            return StartAnalysisResult.Failed.FailedToStartAnalysis
        }

        logger.d { "Started analysis for record ${reportRequestDTO.ecgRecordInfo.id}, report $id" }

        return StartAnalysisResult.Success
    }

    /**
     * Needs both record data and analysis, then builds the PDF through services resolved per
     * report and waits for the build to end. Only the Generated and Error end states are expected;
     * any other one throws from error().
     */
    override suspend fun buildEcgReportPdf(id: Uuid): BuildPdfResult {
        val reportRequestDTO = findIncloudTelemedicineReportRequestDTO(id)
            ?: return BuildPdfResult.Failed.ReportRequestNotFound

        logger.d { "Building ECG report PDF for report ID: $id" }

        val result = downloadRecordDataAndAnalysis(reportRequestDTO, requireAnalysis = true)
        when (result) {
            DownloadRecordDataAndAnalysisResult.Success -> {
                // Successfully downloaded the record data and analysis
            }

            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis -> {
                return BuildPdfResult.Failed.FailedToDownloadAnalysis
            }

            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData -> {
                return BuildPdfResult.Failed.FailedToDownloadRecordData
            }
        }

        // Resolved on each call with the telemedicine source and this DTO as parameters, so the
        // repository is bound to this one request.
        val reportRepository: EcgAnalysisRepository =
            get { parametersOf(EcgAnalysisSource.TELEMEDICINE, reportRequestDTO) }

        val ecgReportPdfService: EcgReportPdfService = get { parametersOf(id, reportsFolder, reportRepository) }

        // onEach runs only while waitBuildPdfFinished consumes the flow, so buildPdfState changes
        // during that wait and not before.
        val progressFlow = ecgReportPdfService.buildFullPdfLoadingEcgReportFromDatabase()
            .onEach { buildPdfProgress ->
                buildPdfState.update { buildPdfProgress }
            }

        return when (val pdfResult = waitBuildPdfFinished(progressFlow)) {
            is EcgReportPdfState.Generated -> BuildPdfResult.Success(pdfResult.path)
            is EcgReportPdfState.Error -> BuildPdfResult.Failed.FailedToBuildPdf(pdfResult)
            else -> error("Unexpected state: $pdfResult")
        }
    }

    /**
     * Runs as one pipeline: make sure the lock is held, make sure the PDF exists, load and decode
     * the cached analysis, upload the analysis JSON, upload the PDF, then post the report that
     * refers to both uploaded URLs. The first failing step returns its own Failed result, and
     * nothing after it runs.
     */
    override suspend fun sendReport(
        id: Uuid,
        centerId: Uuid,
        message: String,
    ): SendReportResult {
        logger.d { "Grantee the remote report request is locked for user " }
        val getLockResult = lockRemoteReport(id, centerId)
        val getLockError = getLockResult.error
        if (getLockError != null) {
            // Only an AlreadyLocked endpoint error is tolerated; any other lock error, network
            // ones included, stops the send.
            if ((getLockError as? ApiError.EndpointError)?.cause !is IncloudLockRemoteReportRequestError.AlreadyLocked) {
                return SendReportResult.Failed.FailedToLock(getLockError)
            }
        }

        val report = findIncloudTelemedicineReportRequestDTO(id)
            ?: return SendReportResult.Failed.ReportRequestNotFound

        // Built from the same id and reports folder that the PDF service receives, so an existing
        // file is reused and no rebuild takes place.
        val reportFilePath = generateReportPdfFilePath(id, reportsFolder)
        if (!fileSystem.exists(reportFilePath)) {
            val result = buildEcgReportPdf(id)
            // The file is checked again after a build, since a Success result alone does not prove
            // a file exists at this path.
            if (result is BuildPdfResult.Failed || !fileSystem.exists(reportFilePath))
                return SendReportResult.Failed.FailedToBuildPdf(result)
        }

        logger.d { "Sending report with id: $id" }

        val reportJson = fileCache.loadEcgAnalysisJson(id)
            ?: return SendReportResult.Failed.FailedToLoadReportJson

        val ecgReport = try {
            json.decodeFromString(EcgReport.serializer(), reportJson)
        } catch (ex: Exception) {
            logger.e(ex) { "Failed to decode ecg report from cache with id $id" }
            return SendReportResult.Failed.FailedToLoadReportJson
        }

        // A report without an exam id cannot be uploaded, because both uploads are keyed by it.
        val examId = ecgReport.examId
            ?: return SendReportResult.Failed.FailedToLoadReportJson

        // The JSON is written as UTF-8, so the size passed on is a byte count; for example, a
        // string of one accented letter has length 1 but size 2.
        val recordSource = Buffer().apply {
            writeUtf8(reportJson)
        }

        // peek() hashes a copy of the buffered bytes without consuming them, so the same buffer
        // can still be uploaded in full.
        val recordMd5 = recordSource.peek().md5()
        val analysisResult = dataFileUploader
            .uploadTelemedicineEcgAnalysis(
                centerId = report.telemedicineCenterId,
                examId = examId,
                analysisId = ecgReport.id,
                data = recordSource,
                size = recordSource.size,
                md5 = recordMd5,
            )
            .waitForUploadCompletion()

        if (analysisResult !is UploadProgress.Completed) {
            return SendReportResult.Failed.FailedToUploadAnalysis
        }

        val reportSize = fileSystem.metadata(reportFilePath).size

        // The upload is awaited inside use, so the file source stays open until the upload
        // finishes and is closed afterward even if the upload throws.
        val reportPdfResult = fileSystem.source(reportFilePath)
            .buffer()
            .use { pdfSource ->
                val reportMd5 = pdfSource.peek().md5()
                val reportPdfResult = dataFileUploader
                    .uploadTelemedicineEcgReportPdf(
                        centerId = report.telemedicineCenterId,
                        examId = examId,
                        analysisId = ecgReport.id,
                        data = pdfSource,
                        size = reportSize,
                        md5 = reportMd5,
                    )
                    .waitForUploadCompletion()

                reportPdfResult
            }

        if (reportPdfResult !is UploadProgress.Completed) {
            return SendReportResult.Failed.FailedToUploadPdf
        }

        // The analysis and PDF URLs come from the two Completed uploads above, so the report is
        // only sent once both files are stored.
        val sendReportDto = IncloudSendReportDto.V1(
            materialRequestId = id,
            reportDate = ecgReport.reportDate,
            conclusion = ecgReport.conclusion,
            cardiologistComments = ecgReport.comments,
            analysisUrl = analysisResult.url,
            pdfUrl = reportPdfResult.url,
            message = message,
        )

        val sendReportResult = api.sendReport(centerId, sendReportDto)

        sendReportResult.error?.let {
            return SendReportResult.Failed.FailedToSendReport(it)
        }

        // As after a cancel, both lists are refreshed in the background and not awaited before
        // returning Success.
        scope.launch {
            launch {
                refreshPendingReportsRequests()
            }
            refreshFinishedRemoteReports()
        }

        return SendReportResult.Success
    }

    /**
     * Record data downloads in an async job on the service scope while the analysis downloads here
     * at the same time. The analysis decides only when requireAnalysis is true and its download
     * ended in Error. In that case a cached analysis still counts as success, and then the outcome
     * of the record-data job decides.
     */
    private suspend fun downloadRecordDataAndAnalysis(
        reportRequestDTO: IncloudTelemedicineReportRequestDTO,
        requireAnalysis: Boolean,
    ): DownloadRecordDataAndAnalysisResult {
        val recordId = reportRequestDTO.ecgRecordInfo.id
        val reportId = reportRequestDTO.id

        // Record data is fetched from Incloud first, then from object storage as a fallback
        val downloadRecordDataAsyncResult = scope.async {
            logger.d { "Start downloading record data for report ${reportRequestDTO.id}" }

            // The download is started first and then observed; Idle states are dropped so neither
            // the shared progress flow nor the wait sees a not-started state.
            incloudRecordDataDownloader.downloadRecordData(reportRequestDTO, onlyMissingFiles = true)
            val incloudDownloadRecordDataFlow = incloudRecordDataDownloader
                .observeFullDownload(recordId)
                .filterNot { it is SyncDownloadProgress.Idle }
                .onEach { progress -> recordDataDownloadProgress.update { progress } }
                .waitForDownloadCompletion()

            logger.d { "Finished downloading record data for report ${reportRequestDTO.id}; $incloudDownloadRecordDataFlow" }

            if (incloudDownloadRecordDataFlow is SyncDownloadProgress.Completed) {
                return@async DownloadRecordDataAndAnalysisResult.Success
            }

            logger.d { "Failed to download record data for report ${reportRequestDTO.id}; result: $incloudDownloadRecordDataFlow" }

            // Reached only when the Incloud download ends without Completed; the same record is
            // then requested from object storage, with its progress written to the same shared
            // flow.
            objectStorageRecordDataDownloader.downloadRecordData(reportRequestDTO, onlyMissingFiles = true)
            val objectStorageDownloadRecordDataFlow = objectStorageRecordDataDownloader
                .observeFullDownload(recordId)
                .filterNot { it is SyncDownloadProgress.Idle }
                .onEach { progress -> recordDataDownloadProgress.update { progress } }
                .waitForDownloadCompletion()

            logger.d { "Finished downloading record data for report ${reportRequestDTO.id}; $objectStorageDownloadRecordDataFlow" }

            if (objectStorageDownloadRecordDataFlow is SyncDownloadProgress.Completed) {
                return@async DownloadRecordDataAndAnalysisResult.Success
            }

            logger.d { "Failed to download record data for report ${reportRequestDTO.id}; result: $objectStorageDownloadRecordDataFlow" }
            DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadRecordData
        }

        val downloadAnalysisResult = downloadAnalysis(reportId, reportRequestDTO.analysisUrl)
        // For example: requireAnalysis true, analysis Error, analysis JSON cached gives the
        // record-data result; with no JSON cached it gives FailedToDownloadAnalysis.
        if (!requireAnalysis || downloadAnalysisResult !is SyncDownloadProgress.Error) {
            return downloadRecordDataAsyncResult.await()
        }

        logger.d {
            "Failed to download analysis for report $reportId; result: $downloadAnalysisResult"
        }

        val analysis = fileCache.loadEcgAnalysisJson(reportId)
        if (analysis == null) {
            logger.d { "No analysis found in cache for report $reportId" }

            // This returns without awaiting the record-data job, which keeps running in the
            // service scope.
            return DownloadRecordDataAndAnalysisResult.Failed.FailedToDownloadAnalysis
        }

        return downloadRecordDataAsyncResult.await()
    }

    /**
     * Starts the analysis download, then waits on its observed progress and returns the final
     * state; each state along the way, Idle included, is copied into analysisDownloadProgress.
     */
    suspend fun downloadAnalysis(
        reportId: Uuid,
        analysisUrl: String?,
    ): SyncDownloadProgress {
        logger.d { "Starting download analysis for report $reportId" }

        incloudEcgAnalysisDownloader.downloadEcgAnalysis(reportId, analysisUrl)
        return incloudEcgAnalysisDownloader
            .observeDownload(reportId)
            .onEach { progress -> analysisDownloadProgress.update { progress } }
            .waitForDownloadCompletion()
    }

    /**
     * Reads the current snapshots only, with pending first, so the result depends on the last
     * successful refresh; null if the id is in neither list.
     */
    private fun findIncloudTelemedicineReportRequestDTO(id: Uuid): IncloudTelemedicineReportRequestDTO? {
        return pendingReportRequests.value.firstOrNull { it.id == id }
            ?: finishedRemoteReports.value.firstOrNull { it.id == id }
    }

    /**
     * buildEcgReportPdf maps each Failed case to its own result, while startAnalysis treats every
     * Failed case as a record-data failure.
     */
    private sealed interface DownloadRecordDataAndAnalysisResult {

        data object Success : DownloadRecordDataAndAnalysisResult

        sealed interface Failed : DownloadRecordDataAndAnalysisResult {

            data object FailedToDownloadRecordData : Failed

            data object FailedToDownloadAnalysis : Failed
        }
    }
}
