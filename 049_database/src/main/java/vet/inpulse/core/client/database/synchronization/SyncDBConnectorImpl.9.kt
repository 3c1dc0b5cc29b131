package vet.inpulse.core.client.database.synchronization

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.models.cloud.ServerSyncInfo
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Suspending NIBP result accessors; each runs its work on the class's dispatcher.
@OptIn(ExperimentalUuidApi::class)
class SyncDBConnectorImpl(
    val dispatcher: CoroutineDispatcher
) : SyncDBConnector {

    /**
     * Runs the lookup on the dispatcher, so the calling coroutine suspends instead of blocking on
     * database work. Failures come back inside the Result rather than being thrown to the caller.
     */
    override suspend fun loadNibpResultMaxServerSyncInfo(): Result<ServerSyncInfo> =
        withContext(dispatcher) {
            loadMaxServerSyncInfoOnDispatcher()
        }

    /**
     * Ids in ignoredIds are passed through so the selection can skip them. limit caps how many
     * entities one call returns.
     */
    override suspend fun loadNibpResultsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<NibpResultEntity>> =
        withContext(dispatcher) {
            loadResultsToBeUploadedOnDispatcher(ignoredIds, limit)
        }

    override suspend fun saveNibpResult(entity: NibpResultEntity): Result<Unit> =
        withContext(dispatcher) {
            saveNibpResultOnDispatcher(entity)
        }

    /**
     * serverLastSyncTime is forwarded unchanged to record the server sync time for entityId.
     */
    override suspend fun updateNibpResultsToBeUploaded(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            updateResultsToBeUploadedOnDispatcher(entityId, serverLastSyncTime)
        }

    override suspend fun updateNibpResultSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            updateResultSyncErrorOnDispatcher(entityId, error, lastModified)
        }

    override suspend fun loadFailedNibpResultIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            loadFailedResultIdsOnDispatcher()
        }

    /**
     * A null inside a successful Result is a separate outcome from a failed Result.
     */
    override suspend fun loadNibpResult(entityId: Uuid): Result<NibpResultEntity?> =
        withContext(dispatcher) {
            loadResultOnDispatcher(entityId)
        }

}
