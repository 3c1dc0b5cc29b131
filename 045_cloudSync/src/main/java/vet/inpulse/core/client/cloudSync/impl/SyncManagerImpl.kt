/*
 * Runs one organization's cloud sync as a flow of progress reports. Each collection gets an
 * org-scoped SyncDBConnector from Koin and runs the sync steps on a dispatcher capped at four
 * parallel tasks. It emits a Running snapshot of all steps each time a step starts or finishes.
 * SyncHelper holds the shared step map behind a mutex, throws EarlyExitException for network or
 * authorization failures and lets other failures pass as Failed steps. The step functions upload
 * record data and ECG analysis files, refresh static reference data, pull telemedicine report
 * requests and sync the user's phrase bank, each folding its outcome into a SyncStep. When the
 * helper is not closed at the end, the run's start time is stored per organization in lastSync.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Clock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.supervisorScope
import okio.FileSystem
import okio.Path
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import vet.inpulse.core.client.apis.datasync.DataSyncApi
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.impl.perEntity.FailedSyncElement
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizer
import vet.inpulse.core.client.cloudSync.syncLogModule
import vet.inpulse.core.client.database.synchronization.RecordToUpload
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.shared.cloud.FileDownloader
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.calculateMd5
import vet.inpulse.signalstore.SignalStore
import kotlin.time.Instant
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.persistence.implementation.getAnalysisPath
import vet.inpulse.core.models.model.DbVersionType
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.cloudSync.converters.toDbEntity
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.Koin
import org.koin.core.qualifier.named
import vet.inpulse.core.client.apis.datasync.EntitiesSynchronizerApi
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSyncResult
import vet.inpulse.core.client.database.LoadTelemedicineReportRequestsWithError
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.model.SynchronizableType

/**
 * Count of RecordType constants other than UNKNOWN, so an enum of five entries that includes
 * UNKNOWN gives 4.
 */
internal val numValidRecordTypes = RecordType.entries.filter { it != RecordType.UNKNOWN }.size

// Returns this throwable or the first cause in its chain that is an EarlyExitException, or null
internal fun Throwable.isEarlyExit(): EarlyExitException? =
    when (this) {
        is EarlyExitException -> this
        else ->
            generateSequence(cause) { it.cause }
                .filterIsInstance<EarlyExitException>()
                .firstOrNull()
    }

/**
 * A KoinComponent, so each sync can fetch a SyncDBConnector bound to its orgId, while the other
 * collaborators stay fixed for the object's life and are shared by every concurrent sync.
 */
class SyncManagerImpl(
    val staticDataRepo: StaticDataDBConnector,
    val dataSyncApi: DataSyncApi,
    val incloudApi: IncloudApi,
    val phraseBankSynchronizer: PhraseBankSynchronizer,
    val fileDownloader: FileDownloader,
    val ecgAnalysisFolder: Path,
    val recordDataFolder: Path,
    val phraseBankFolder: Path,
    val fileSystem: FileSystem,
) : SyncManager, KoinComponent {

    /**
     * Shared by all step functions; messages carry an "Org:" or "User:" prefix so that lines from
     * interleaved parallel steps can be told apart.
     */
    internal val logger = syncLogModule.getLogger("SyncManager")

    /**
     * Maps organization id to the start time of its last sync that finished without the helper
     * closing. Changes go through update, which applies them atomically, so concurrent syncs of
     * different organizations do not overwrite each other's entries.
     */
    private val _lastSync = MutableStateFlow<Map<Uuid, Instant>>(emptyMap())

    override val lastSync: StateFlow<Map<Uuid, Instant>> = _lastSync.asStateFlow()

    // IO dispatcher limited to 4 concurrent tasks for the synchronization work.
    internal var dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)

    /**
     * The record data and analysis folders are read from below, so they are created up front;
     * Okio's createDirectories does not fail when they already exist. phraseBankFolder is not
     * created here.
     */
    init {
        fileSystem.createDirectories(ecgAnalysisFolder)
        fileSystem.createDirectories(recordDataFolder)
    }

    /**
     * Synchronizes the local database against the remote.
     *
     * @param orgId The organization ID.
     * @param userId The user ID to associate with the fetched data.
     * @param uploadRecordData Whether the sync process should upload local record data.
     */
    @OptIn(ExperimentalUuidApi::class)
    override fun synchronizeDatabase(
        orgId: Uuid,
        userId: String,
        uploadRecordData: Boolean,
    ): Flow<SyncProgress> = channelFlow {
        // Koin builds the connector with orgId as its parameter, so every database call in this
        // run is scoped to that organization; each new collection of the flow asks for a connector
        // again.
        val repo: SyncDBConnector = get {
            parametersOf(orgId)
        }
        // Fixed before any step runs, so every Running snapshot reports the same maxSteps; with
        // uploadRecordData false the total is 5 plus the number of SynchronizableType entries.
        val totalSyncSteps = calculateTotalSyncSteps(uploadRecordData)
        // One helper per run, shared by all of its parallel steps, which send their progress
        // updates through it one at a time.
        val helper = SyncHelper(totalSyncSteps, repo, dataSyncApi)

        logger.d { "Org: $orgId - Sync started. Calculating what to synchronize" }

        // Taken before any step runs, so a local change made while the sync is running stays
        // newer than the recorded sync time and still counts as pending.
        val syncStart = Clock.System.now()

        // All steps share this limited dispatcher, so at most four sync steps run at once. The
        // supervisor scope keeps a failed parallel step from cancelling the block, which reports
        // the failure itself.
        withContext(dispatcher) {
            supervisorScope {
                // The channelFlow producer is passed explicitly because inside supervisorScope
                // this refers to the supervisor scope, not to the channel that progress must go
                // to.
                synchronizeDatabaseBlock(helper, this@channelFlow, uploadRecordData, this@SyncManagerImpl, repo, userId, orgId)
            }
        }

        // The helper is closed only when the sync failed, so only a completed sync is recorded.
        if (!helper.closed) {
            // Adds or replaces only this organization's entry with syncStart and leaves the
            // entries of other organizations unchanged.
            _lastSync.update { it + (orgId to syncStart) }
        }
    }

    /**
     * Uploads in the receiver scope, one async child per record. If listing the records fails, the
     * whole step is Failed with cause DATABASE. A failure on a single record only adds an entry to
     * errors. uploadRecordDataFile catches every exception except cancellation, so one failed
     * upload does not cancel the others.
     */
    @OptIn(ExperimentalUuidApi::class)
    internal suspend fun CoroutineScope.syncRecordData(
        repo: SyncDBConnector
    ): SyncStep {
        val recordsToBeUploadedResult: Result<List<RecordToUpload>> =
            repo.listRecordsWithDataThatShouldBeUploaded()
        // exceptionOrNull is non-null whenever isFailure holds, so the !! below cannot throw.
        if (recordsToBeUploadedResult.isFailure) {
            return SyncStep.Failed(
                type = SyncStepType.RECORD_DATA,
                cause = SyncErrorCause.DATABASE,
                error = recordsToBeUploadedResult.exceptionOrNull()!!
            )
        }

        val recordsToBeUploaded = recordsToBeUploadedResult.getOrThrow()

        logger.v { "Org: ${repo.orgId} - Synchronizing record data from records: ${recordsToBeUploaded.size}" }

        val deferredUploads = recordsToBeUploaded.map { record ->
            // Upload each record concurrently.
            async {
                val result = uploadRecordDataFile(record, repo)

                record to result
            }
        }

        val results: List<Pair<RecordToUpload, UploadResult>> = deferredUploads.awaitAll()
        // UploadNotNeeded results count neither as sent nor as errors.
        val numUploaded = results.count { it.second is UploadResult.Success }
        // Each Failed result becomes an error entry named by record id and refCode, with "unknown
        // cause" when the exception has no message.
        val uploadFailedElements: List<FailedSyncElement> = results.mapNotNull {
            val (record, result) = it
            if (result is UploadResult.Failed)
                FailedSyncElement(
                    id = record.id.toString(),
                    ref = "Record (refCode ${record.refCode})",
                    result.error.message ?: "unknown cause"
                )
            else null
        }

        // downloaded is always 0 here; sent counts only successful uploads, so 5 records with 2
        // failures give 3.
        return SyncStep.Completed(
            type = SyncStepType.RECORD_DATA,
            sent = numUploaded,
            downloaded = 0,
            errors = uploadFailedElements
        )
    }

    // Uploads a record's data file unless the remote copy is already current,
    // and stores the upload result or error in the database.
    private suspend fun uploadRecordDataFile(entity: RecordToUpload, repo: SyncDBConnector): UploadResult =
        try {
            // The local file is looked up under the name SignalStore.toStoreName gives for the
            // record id.
            val localFilePath = recordDataFolder.resolve(SignalStore.toStoreName(entity.id))
            logger.v { "Org: ${repo.orgId} - Uploading record data file: $localFilePath (entity ${entity.id})" }

            // A record with no local data file is treated as not needing an upload rather than as
            // a failure.
            val localDataFileMetaData = fileSystem.metadataOrNull(localFilePath) ?: return UploadResult.UploadNotNeeded
            // The MD5 is computed before the remote check because it is compared with the remote
            // ETag and also sent with the upload.
            val localDataHash = localFilePath.calculateMd5(fileSystem)
            // Without a dataUrl, or when the header request fails, remoteHeaders is null and the
            // file is uploaded without further checks.
            val remoteHeaders = entity.dataUrl?.let { fileDownloader.getRemoteHeaders(it) }?.getOrNull()

            if (remoteHeaders != null) {
                val currentETag = getETagFromHeadersOrNull(remoteHeaders)
                val currentLastModified = getLastModifiedFromHeaders(remoteHeaders).getOrNull()?.toEpochMilliseconds()
                val fileModified = localDataFileMetaData.lastModifiedAtMillis

                // The upload is skipped when the remote ETag equals the local MD5 hex, or when the
                // remote Last-Modified is later than the local file time. For example, remote 1000
                // ms against local 900 ms skips, while equal times upload. && binds tighter than
                // ||, so each side is tested as a pair.
                if (currentETag != null && currentETag == localDataHash.hex()
                    || currentLastModified != null && fileModified != null && currentLastModified > fileModified
                ) {
                    return UploadResult.UploadNotNeeded
                }
            }

            // The whole progress flow is collected and only its last emission decides the result;
            // the earlier emissions are only logged.
            dataSyncApi.uploadRecordData(
                orgId = repo.orgId,
                recordId = entity.id,
                source = fileSystem.source(localFilePath),
                size = localDataFileMetaData.size,
                md5 = localDataHash,
            ).onEach {
                logger.v { "Org: ${repo.orgId} - Uploading record data (${entity}.id): $it" }
            }.last().let { uploadProgress ->
                when (uploadProgress) {
                    is UploadProgress.Completed -> {
                        // A completed upload stores the server URL, hash and timestamp on the
                        // record. If that database write fails, getOrThrow throws and the catch
                        // turns the result into Failed, even though the file reached the server.
                        repo.updateRecord(
                            entityId = entity.id,
                            dataUrl = uploadProgress.url,
                            dataHash = uploadProgress.hash,
                            uploadTimestamp = uploadProgress.timestamp,
                        ).getOrThrow()
                        UploadResult.Success(uploadProgress)
                    }

                    is UploadProgress.Failed -> {
                        // The error is stored with the record's lastModified before rethrowing,
                        // and the catch below turns the rethrown error into Failed.
                        repo.updateRecordSyncError(
                            entityId = entity.id,
                            error = uploadProgress.error.message ?: "failed to upload record data",
                            lastModified = entity.lastModified
                        ).getOrThrow()
                        throw uploadProgress.error
                    }

                    else -> error("Org: ${repo.orgId} - Unexpected final upload progress (record ${entity.id}): $uploadProgress")
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled sync stops instead of being reported as a
            // failed upload; on the JVM, coroutine cancellation uses this java.util.concurrent
            // class.
            if (e is CancellationException) {
                throw e
            }
            logger.w(e) { "Org: ${repo.orgId} - Failed to upload record data (record ${entity.id})" }
            UploadResult.Failed(e)
        }

	/**
	 * Uploads a report's ECG analysis file when needed and turns any exception except cancellation
	 * into Failed. Unlike uploadRecordDataFile, it writes nothing to the database; syncEcgAnalysis
	 * stores the returned URL.
	 */
	private suspend fun uploadEcgAnalysisIfRequired(
        report: EcgReportEntity,
        repo: SyncDBConnector
    ): UploadResult {
		try {
			val reportId = report.id
			// The upload is keyed by the exam as recordId, so a report without examId fails here
			// and the catch turns that into Failed.
			val examId = report.examId
				?: error("report $reportId has no examId")
			val localAnalysisPath = ecgAnalysisFolder.getAnalysisPath(reportId)

			// A missing local file, or one with no modification time, means there is nothing to
			// upload.
			val localFileMetadata = fileSystem.metadataOrNull(localAnalysisPath)
				?: return UploadResult.UploadNotNeeded
			val lastModifiedMillis = localFileMetadata.lastModifiedAtMillis
				?: return UploadResult.UploadNotNeeded
			val localTimestamp = Instant.fromEpochMilliseconds(lastModifiedMillis)

			// Upload when there is no remote copy, its timestamp is unknown, or the local file is newer
			val needToUpload = report.analysisUrl?.let { url ->
				val remoteModificationTime = fileDownloader.getLastModifiedFromHeader(url)
					.onFailure { e ->
						logger.e(e) {
							"Org: ${repo.orgId} - Failed to get remote timestamp for analysis " +
								"$url (report $reportId)"
						}
					}
					.getOrNull()
				// A failed remote timestamp lookup gives null and forces an upload. Local 5000 ms
				// against remote 4000 ms uploads, while equal times do not.
				remoteModificationTime?.let { localTimestamp > it } ?: true
			} ?: true

			if (needToUpload) {
				// The analysis is sent under examId as recordId with its report id, and only the
				// last progress emission is kept.
				val uploadProgress = dataSyncApi.uploadOrgEcgAnalysis(
					orgId = repo.orgId,
					recordId = examId,
					reportId = reportId,
					source = fileSystem.source(localAnalysisPath),
					size = localFileMetadata.size,
					md5 = localAnalysisPath.calculateMd5(fileSystem),
				).onEach { progress ->
					logger.v {
						"Org: ${repo.orgId} - Uploading EcgAnalysis (report $reportId): $progress"
					}
				}.last()

				when (uploadProgress) {
					is UploadProgress.Completed -> return UploadResult.Success(uploadProgress)
					is UploadProgress.Failed -> throw uploadProgress.error
					else -> error("Org: ${repo.orgId} - Unexpected final upload progress: $uploadProgress")
				}
			} else {
				return UploadResult.UploadNotNeeded
			}
		} catch (e: Exception) {
			if (e is CancellationException) {
                throw e
            }
			// Failures are logged only at debug level and returned, so the caller reports them in
			// the step's errors.
			logger.d {
				"Org: ${repo.orgId} - Failed to upload EcgAnalysis (report ${report.id}):" +
					" ${e.message}"
			}
			return UploadResult.Failed(e)
		}
	}

    // Fetches one kind of static data from the server, saves it locally and then records the new version.
    private suspend fun syncStaticData(type: DbVersionType, serverVersion: Int): Result<Unit> = when (type) {
        // Each branch fetches the full list for its type and saves it. mapCatching turns a save
        // failure thrown by getOrThrow into a failed Result instead of an exception.
        DbVersionType.DRUG -> {
            dataSyncApi.getAllDrugs().mapCatching { drugs ->
                staticDataRepo.saveDrugs(drugs).getOrThrow()
            }
        }

        DbVersionType.SPECIES -> {
            dataSyncApi.getAllSpecies().mapCatching { species ->
                staticDataRepo.saveSpecies(species).getOrThrow()
            }
        }

        DbVersionType.BREED -> {
            dataSyncApi.getAllBreeds().mapCatching { breed ->
                staticDataRepo.saveBreeds(breed).getOrThrow()
            }
        }

        DbVersionType.DRUG_CLASSIFICATION -> {
            dataSyncApi.getAllDrugClassifications().mapCatching { drugClassifications ->
                staticDataRepo.saveDrugClassifications(drugClassifications).getOrThrow()
            }
        }

        DbVersionType.DRUG_COMBINATION -> {
            dataSyncApi.getAllDrugCombinations().mapCatching { drugCombinations ->
                staticDataRepo.saveDrugCombinations(drugCombinations).getOrThrow()
            }
        }

        // UNKNOWN has no API call, so it fails without a request and its version is left
        // unchanged.
        DbVersionType.UNKNOWN -> Result.failure(IllegalStateException("cannot sync static data of type $type"))
    }.mapCatching {
        // Runs only when both the fetch and the save succeeded, so a failed save leaves the stored
        // version as it was.
        staticDataRepo.updateDbVersion(type, serverVersion).getOrThrow() // update local db version
    }

    /**
     * Applies the pending static data types in order and stops at the first failure. That failure
     * makes the whole step Failed with cause DATABASE, even when it came from the API, and types
     * already applied keep their new versions. downloaded counts types, not rows, so updating
     * drugs and breeds gives 2.
     */
    internal suspend fun syncStaticData(
    ): SyncStep =
        getListOfStaticDataToDownload(dataSyncApi, staticDataRepo)
            .mapCatching { itemsToUpdate ->
                itemsToUpdate.forEach {
                    syncStaticData(
                        type = it.type,
                        serverVersion = it.serverVersion,
                    ).getOrThrow()
                }
                itemsToUpdate.size
            }
            .fold(
                onSuccess = { itemsUpdated ->
                    SyncStep.Completed(
                        type = SyncStepType.STATIC_DATA,
                        sent = 0,
                        downloaded = itemsUpdated,
                        errors = emptyList(),
                    )
                },
                onFailure = { exc ->
                    SyncStep.Failed(
                        type = SyncStepType.STATIC_DATA,
                        cause = SyncErrorCause.DATABASE,
                        error = exc,
                    )
                }
            )

    /**
     * Extension on CoroutineScope so each upload can be started with async in the caller's scope;
     * a failure to load the pending reports yields Failed, while per-report upload errors only
     * show up in errors.
     */
    internal suspend fun CoroutineScope.syncEcgAnalysis(repo: SyncDBConnector): SyncStep {
        // Result.map does not catch, so an exception thrown by awaitAll, such as cancellation,
        // leaves this function instead of becoming Failed. Only a failure to load the pending
        // reports reaches onFailure.
        return repo
            .loadEcgReportsWithAnalysisToBeUploaded()
            .map { reportsToBeUploaded ->
                // Uploads run concurrently; each yields the report id with its upload outcome
                return@map reportsToBeUploaded
                    .map { r ->
                        async {
                            // After a successful upload the new URL is stored on the report. If
                            // that save fails, the report is counted as Failed with the database
                            // error instead of as sent.
                            r.id to when (val uploadRes = uploadEcgAnalysisIfRequired(r, repo)) {
                                is UploadResult.Failed -> uploadRes
                                is UploadResult.Success -> repo
                                    .updateEcgReportAnalysisUrl(uploadRes.result.url, r.id)
                                    .fold(
                                        onSuccess = { uploadRes },
                                        onFailure = { UploadResult.Failed(it) },
                                    )

                                UploadResult.UploadNotNeeded -> uploadRes
                            }
                        }
                    }.awaitAll()
            }
            .fold(
                onSuccess = { uploadResults ->
                    val uploaded = uploadResults.fold(
                        0,
                        { acc, uploadRes ->
                            acc + when (uploadRes.second) {
                                // Only Success counts toward sent. Three reports with one
                                // uploaded, one skipped and one failed give sent 1 and one error
                                // entry.
                                UploadResult.UploadNotNeeded -> 0
                                is UploadResult.Failed -> 0
                                is UploadResult.Success -> 1
                            }
                        })

                    val failures = uploadResults.mapNotNull { element ->
                        when (val failure = element.second) {
                            is UploadResult.Failed -> FailedSyncElement(
                                id = element.first.toString(),
                                ref = "EcgReportAnalysis",
                                error = failure.error.message ?: "unknown cause",
                            )

                            is UploadResult.Success -> null
                            UploadResult.UploadNotNeeded -> null
                        }
                    }
                    SyncStep.Completed(
                        type = SyncStepType.ECG_REPORT_ANALYSIS,
                        sent = uploaded,
                        downloaded = 0,
                        errors = failures,
                    )
                },
                onFailure = { throwable ->
                    SyncStep.Failed(
                        type = SyncStepType.ECG_REPORT_ANALYSIS,
                        cause = SyncErrorCause.DATABASE,
                        error = throwable
                    )
                },
            )
    }

    /**
     * Works in two phases. First it re-fetches each locally stored request that has an error and
     * saves the server copy; then it downloads the requests returned for the newest stored server
     * sync time. A database read failure in either phase ends the step as Failed with cause
     * DATABASE. An API error in the download phase gives Failed with NETWORK, UNAUTHORIZED or
     * UNKNOWN and no throwable, and executeStep turns the first two into an early exit.
     */
    internal suspend fun CoroutineScope.syncEcgRemoteRequests(repo: SyncDBConnector): SyncStep {
        // Обрабатываем ошибочные ECG report requests
        val requestsToRetryRes = repo.loadTelemedicineReportRequestsWithError()
        // The return inside let leaves the whole function, not just the lambda.
        requestsToRetryRes.exceptionOrNull()?.let { error ->
            return SyncStep.Failed(
                SyncStepType.ECG_REPORT_REQUEST,
                SyncErrorCause.DATABASE,
                error
            )
        }
        val requestsToRetry = requestsToRetryRes.getOrThrow()
        val retryErrors = requestsToRetry.map { localRequestWithError ->
            // Builds the failure entry for the retried request
            fun failedSyncElement(errorMsg: String) = FailedSyncElement(
                id = localRequestWithError.id.toString(),
                ref = "EcgRemoteReportRequest",
                error = errorMsg
            )
            // Retries run concurrently. Each yields null on success or an error entry, so an API
            // error or a failed save only adds to errors and never fails the step.
            async {
                val requestIncloud = incloudApi.getReportRequest(
                    organizationId = repo.orgId,
                    id = localRequestWithError.id
                )
                requestIncloud.error?.let {
                    return@async failedSyncElement(it.message)
                }
                val request = requestIncloud.getOrThrow()
                val dbRequest = request.toDbEntity(repo.orgId)
                val errorSave = repo.saveTelemedicineReportRequest(dbRequest).exceptionOrNull()
                if (errorSave != null) {
                    return@async failedSyncElement(errorSave.message ?: "unknown error")
                }
                return@async null
            }
        }.awaitAll().filterNotNull()

        // Загружаем новые ECG report requests
        val lastReportRequestSyncTimeRes = repo.loadTelemedicineReportRequestMaxServerSyncTime()
        lastReportRequestSyncTimeRes.exceptionOrNull()?.let { error ->
            return SyncStep.Failed(
                SyncStepType.ECG_REPORT_REQUEST,
                SyncErrorCause.DATABASE,
                error
            )
        }
        // When no request is stored yet the max is null, so the download asks with since = 0.
        val lastReportRequestSyncTime = lastReportRequestSyncTimeRes.getOrThrow() ?: 0L

        val responseReportRequests = incloudApi.getReportRequestsFromOrganization(
            orgId = repo.orgId,
            since = lastReportRequestSyncTime
        )
        // An API failure here discards the retry results gathered above, and only the mapped cause
        // is reported.
        responseReportRequests.error?.let { error ->
            val syncErrorCause = when (error) {
                is ApiError.NetworkError -> SyncErrorCause.NETWORK
                is ApiError.Unauthorized -> SyncErrorCause.UNAUTHORIZED
                else -> SyncErrorCause.UNKNOWN
            }
            return SyncStep.Failed(
                SyncStepType.ECG_REPORT_REQUEST,
                syncErrorCause,
                null
            )
        }
        val reportRequests = responseReportRequests.getOrThrow()
        val newErrors = mutableListOf<FailedSyncElement>()
        // Saves run one at a time. A failed save does not end the loop: the error is stored on the
        // existing request or on a new placeholder, and the loop goes on.
        for (reportRequest in reportRequests) {
            val dbReportRequest = reportRequest.toDbEntity(repo.orgId)
            val errorSave = repo.saveTelemedicineReportRequest(dbReportRequest).exceptionOrNull()

            if (errorSave != null) {
                val errorMsg = errorSave.message ?: "unknown error"
                try {
                    // Try to fetch existing report request
                    val existingReportRequestRes = repo.loadTelemedicineReportRequest(reportRequest.id).getOrThrow()
                    
                    if (existingReportRequestRes != null) {
                        // Update existing report request with error message
                        repo.updateTelemedicineReportRequestSyncError(reportRequest.id, errorMsg).getOrThrow()
                    } else {
                        // Create new report request with error message
                        // First check if the ECG record exists
                        val recordExists = repo.loadRecord(reportRequest.ecgRecordInfo.id).getOrNull() != null
                        // The placeholder links to the ECG record only when that record exists
                        // locally; a failed lookup counts as missing.
                        val recordId = if (recordExists) reportRequest.ecgRecordInfo.id else null
                        
                        val emptyReportRequest = createEmptyTelemedicineReportRequest(
                            entityId = reportRequest.id,
                            recordId = recordId,
                            error = errorMsg,
                            orgId = repo.orgId
                        )
                        repo.saveTelemedicineReportRequest(emptyReportRequest).getOrThrow()
                    }
                    
                    newErrors += FailedSyncElement(
                        id = reportRequest.id.toString(),
                        ref = "EcgRemoteReportRequest",
                        error = errorMsg
                    )
                } catch (e: Exception) {
                    // If we can't even save the error state, this is a serious issue
                    return SyncStep.Failed(
                        SyncStepType.ECG_REPORT_REQUEST,
                        SyncErrorCause.DATABASE,
                        IllegalStateException("Failed to save telemedicine report with error ${reportRequest.id}: ${e.message}. Original error: $errorMsg", e)
                    )
                }
            }
        }

        // downloaded counts successful saves from both phases. Ten new requests with 2 errors plus
        // 3 retries with 1 error give 8 + 2 = 10.
        return SyncStep.Completed(
            type = SyncStepType.ECG_REPORT_REQUEST,
            sent = 0,
            downloaded = reportRequests.size - newErrors.size + (requestsToRetry.size - retryErrors.size),
            errors = retryErrors + newErrors
        )
    }

    /**
     * The total becomes maxSteps in every progress snapshot. With six synchronizable types and
     * uploadRecordData true it is 1 + 6 + 1 + 4 = 12.
     */
    private fun calculateTotalSyncSteps(uploadRecordData: Boolean): Int {
        var numSteps = 0

        numSteps += 1

        // One step per synchronizable type
        numSteps += SynchronizableType.entries.size

        // Record data upload, only when requested
        if (uploadRecordData) {
            numSteps += 1
        }

        numSteps += 1

        numSteps += 1

        numSteps += 1

        numSteps += 1

        return numSteps
    }

    /**
     * Delegates to the KoinComponent default, which the get calls above use to resolve the
     * connector.
     */
    override fun getKoin() = super<KoinComponent>.getKoin()

    private fun failedSyncElement(
        request: LoadTelemedicineReportRequestsWithError,
        errorMsg: String
    ) = FailedSyncElement(request.id.toString(), "EcgRemoteReportRequest", errorMsg)

    /**
     * Synchronizes the user's phrase bank.
     *
     * @param userId The user ID.
     * @return The synchronization step.
     */
    internal suspend fun syncPhraseBank(userId: String): SyncStep {
        // The phrase bank file is named after the user id, so user abc maps to abc.json inside
        // phraseBankFolder.
        val phraseBankPath = phraseBankFolder.resolve("$userId.json")
        val result = phraseBankSynchronizer.synchronizeUserPhraseBank(userId, phraseBankPath)

        logger.d { "User: $userId" + " - Phrase Bank synchronization result: $result" }

        return when (result) {
            is PhraseBankSyncResult.Success -> {
                // Each outcome moves at most the one file at this path, so sent and downloaded are
                // each 0 or 1.
                when (result) {
                    // Phrase bank didn't change, nothing to do
                    PhraseBankSyncResult.Success.NoChanges -> syncPhraseBankOk(0, 0)
                    // Phrase bank uploaded
                    PhraseBankSyncResult.Success.Uploaded -> syncPhraseBankOk(1, 0)
                    // Phrase bank downloaded
                    PhraseBankSyncResult.Success.Downloaded -> syncPhraseBankOk(0, 1)
                }
            }

            is PhraseBankSyncResult.Failure -> {
                // Every failure maps to UNKNOWN, so executeStep never triggers an early exit
                // because of the phrase bank.
                SyncStep.Failed(
                    SyncStepType.PHRASE_BANK,
                    SyncErrorCause.UNKNOWN,
                    result.error ?: IllegalStateException("Unknown error")
                )
            }
        }
    }

    private fun syncPhraseBankOk(sent: Int, downloaded: Int) =
        SyncStep.Completed(SyncStepType.PHRASE_BANK, sent, downloaded, emptyList())

    /**
     * Helper class for synchronizing entities.
     *
     * @property maxSteps The maximum number of steps.
     * @property repo The database connector.
     * @property synchronizer The entities synchronizer.
     */
    internal class SyncHelper(
        val maxSteps: Int,
        val repo: SyncDBConnector,
        val synchronizer: EntitiesSynchronizerApi,
    ) {
        // Guards both the map and the send, so snapshots go out one at a time and each carries a
        // consistent copy of the steps.
        val stepLock = Mutex()
        // Keyed by a random id for each executeStep call, so a step's Running entry is replaced in
        // place by its result; mutableMapOf keeps first-insertion order.
        val steps = mutableMapOf<Uuid, SyncStep>()
        // Once true, steps are still recorded but no further snapshots are sent.
        var closed = false
        // Only maxSteps is read from this initial value; each snapshot is built anew from steps.
        var progress =
            SyncProgress.Running(emptyList(), maxSteps)

        /**
         * Updates the progress of a synchronization step.
         *
         * @param scope The producer scope.
         * @param stepId The ID of the step.
         * @param step The synchronization step.
         */
        suspend fun updateStepProgress(
            scope: ProducerScope<SyncProgress>,
            stepId: Uuid,
            step: SyncStep
        ) {
            // send suspends while the channel buffer is full and still holds the lock, so the
            // other steps wait until the collector catches up.
            stepLock.withLock {
                steps[stepId] = step
                if (!closed) {
                    scope.send(SyncProgress.Running(steps.values.toList(), progress.maxSteps))
                }
            }
        }

        /**
         * Executes a synchronization step.
         *
         * @param scope The producer scope.
         * @param type The type of synchronization step.
         * @param op The operation to execute.
         * @return The synchronization step.
         */
        suspend fun executeStep(
            scope: ProducerScope<SyncProgress>,
            type: SyncStepType,
            op: suspend () -> SyncStep,
        ): SyncStep {
            // A fresh id for each call keeps two runs of the same step type apart in the map.
            val stepId = Uuid.random()
            val running = SyncStep.Running(type)
            updateStepProgress(scope, stepId, running)

            val stepResult = op()
            updateStepProgress(scope, stepId, stepResult)

            // The failed step is sent before anything is thrown, so the collector sees the cause.
            // NETWORK or UNAUTHORIZED throws EarlyExitException carrying the step's error, while
            // DATABASE or UNKNOWN returns the Failed step.
            if (stepResult is SyncStep.Failed) {
                when (stepResult.cause) {
                    SyncErrorCause.NETWORK,
                    SyncErrorCause.UNAUTHORIZED -> throw EarlyExitException(
                        stepResult.cause,
                        stepResult.error
                    )

                    // We can continue with the rest of the steps
                    else -> Unit
                }
            }
            return stepResult
        }

        /**
         * Synchronizes entities of a specific type.
         *
         * @param scope The producer scope.
         * @param type The type of synchronization step.
         * @return The synchronization step.
         */
        suspend fun sync(
            scope: ProducerScope<SyncProgress>,
            type: SyncStepType
        ): SyncStep = executeStep(scope, type) {
            syncEntities<SynchronizableDTO>(repo, synchronizer, type)
        }

        // Starts the record-type syncs in parallel and waits for all of them.
        suspend fun syncRecords(scope: ProducerScope<SyncProgress>) = coroutineScope {
            // The three async children run in their own child scope, so awaitAll rethrows the
            // first failure and structured concurrency cancels the remaining syncs without
            // cancelling the producer; progress from all three interleaves on one channel.
            listOf(
                async { sync(scope, SyncStepType.ANESTHETIC_RECORD) },
                async { sync(scope, SyncStepType.NIBP_RECORD) },
                async { sync(scope, SyncStepType.ECG_RECORD) },
            ).awaitAll()
        }
    }
}
