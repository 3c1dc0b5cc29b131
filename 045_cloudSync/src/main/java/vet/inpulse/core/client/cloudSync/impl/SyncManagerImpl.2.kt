package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext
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

    private val logger = syncLogModule.getLogger("SyncManager")

    // IO dispatcher limited to 4 concurrent tasks for the synchronization work.
    internal var dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)

    /**
     * Both folders are created when the manager is built, before any sync needs them; the phrase
     * bank folder is not created here.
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
        // The connector is resolved per call with orgId as a parameter, so each sync works on that
        // organization's data.
        val repo: SyncDBConnector = get {
            parametersOf(orgId)
        }
        val totalSyncSteps = calculateTotalSyncSteps(uploadRecordData)
        val helper = SyncHelper(totalSyncSteps, repo, dataSyncApi)

        logger.d { "Org: $orgId - Sync started. Calculating what to synchronize" }

        // All steps share this limited dispatcher, so at most four sync steps run at once; the
        // nested withContext(dispatcher) inside each async is already on it and only re-states the
        // limit.
        withContext(dispatcher) {
            val steps: List<Deferred<Unit>> = buildList {
                add(async { helper.emitInitialSteps() })
                add(async { helper.addStep(withContext(dispatcher) { syncPharmacy(repo) }) })
                add(async { helper.addStep(withContext(dispatcher) { syncPatients(repo) }) })
                add(async { helper.addStep(withContext(dispatcher) { syncMedicalVisits(repo) }) })

                add(
                    async {
                        helper.addStep(withContext(dispatcher) {
                            // Phrase bank synchronization runs on Dispatchers.Default instead of
                            // the four-slot IO pool, so it does not hold one of those slots while
                            // it works.
                            withContext(Dispatchers.Default) {
                                syncPhraseBank(
                                    repo,
                                    userId = userId.toUuid(),
                                )
                            }
                        })
                    }
                )

                // When uploadRecordData is false the record data step is never started, and
                // calculateTotalSyncSteps gets the same flag so the step count matches.
                if (uploadRecordData) {
                    add(async { helper.addStep(withContext(dispatcher) { syncRecordData(repo) }) })
                }
                add(async { helper.addStep(withContext(dispatcher) { syncRecords(repo) }) })
            }

            // Steps are awaited in list order, but they run concurrently, so their progress can
            // reach the helper in any order; the finished step is emitted only after every step
            // has returned.
            steps.forEach {
                it.await()
            }

            // Emitted last, after every awaited step, so it always follows all per-step progress.
            helper.emitFinishedSyncProcessStep()

        }
    }

    @OptIn(ExperimentalUuidApi::class)
    private suspend fun CoroutineScope.syncRecordData(
        repo: SyncDBConnector
    ): SyncStep {
        val recordsToBeUploadedResult: Result<List<RecordToUpload>> =
            repo.listRecordsWithDataThatShouldBeUploaded()
        // A failed query ends this step as Failed with a DATABASE cause and nothing is uploaded.
        if (recordsToBeUploadedResult.isFailure) {
            return SyncStep.Failed(
                type = SyncStepType.RECORD_DATA,
                cause = SyncErrorCause.DATABASE,
                error = recordsToBeUploadedResult.exceptionOrNull()!!
            )
        }

        val recordsToBeUploaded = recordsToBeUploadedResult.getOrThrow()

        logger.v { "Org: ${repo.orgId} - Synchronizing record data from records: ${recordsToBeUploaded.size}" }

        // One coroutine per record in the calling scope, so all uploads start together and only
        // the dispatcher bounds how many run at once.
        val deferredUploads = recordsToBeUploaded.map { record ->
            // Upload each record concurrently.
            async {
                val result = uploadRecordResult(record, repo)

                record to result
            }
        }

        val results: List<Pair<RecordToUpload, UploadResult>> = deferredUploads.awaitAll()
        val numUploaded = results.count { it.second is UploadResult.Success }
        // Only Failed results are listed; each takes the error message or "unknown cause" when the
        // message is null.
        val uploadFailedElements: List<FailedSyncElement> = results.mapNotNull {
            val (record, result) = it
            if (result is UploadResult.Failed)
                FailedSyncElement(
                    idOnDevice = record.id.toString(),
                    elementName = "Record (refCode ${record.refCode})",
                    result.error.message ?: "unknown cause"
                )
            else null
        }

        // totalElements is always 0 here; numberOfNewElements counts only successful uploads, so 5
        // records with 2 failures give 3.
        return SyncStep.Completed(
            type = SyncStepType.RECORD_DATA,
            numberOfNewElements = numUploaded,
            totalElements = 0,
            uploadFailedElements = uploadFailedElements
        )
    }
}
