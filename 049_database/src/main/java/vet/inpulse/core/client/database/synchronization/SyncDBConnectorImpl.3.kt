package vet.inpulse.core.client.database.synchronization

import kotlin.Result
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.utils.upsertOwner
import vet.inpulse.core.models.cloud.ServerSyncInfo

/**
 * Suspend functions that load, save and update owner records, running the database work
 * on the dispatcher.
 */
class SyncDBConnectorImpl : SyncDBConnector {

    private val dbEntities: SynchronizableQueries

    // ────────────────────────────────────────────────────────────────────────────
    //  Owner ops ↓  
    // ────────────────────────────────────────────────────────────────────────────

    override suspend fun loadOwnerMaxServerSyncInfo(): Result<ServerSyncInfo?> = withContext(dispatcher) {
        // Every failure, cancellation included, is returned as Result.failure instead of thrown,
        // so callers must check the Result.
        try {
            // Null when the table has no owners or no sync time yet, so callers get success(null)
            // rather than a failure; the batch size counts owners sharing that newest time.
            val result =
                dbEntities.loadOwnerMaxLastSyncTime()
                    .executeAsOneOrNull()
                    ?.MAX
                    ?.toLong()
                    ?.let { lastSyncTime ->
                        ServerSyncInfo(
                            lastSyncTime = lastSyncTime,
                            lastSyncBatchSize = dbEntities.loadOwnerLastSyncBatchSize(lastSyncTime).executeAsOne().toInt()
                        )
                    }
            Result.success(result)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    override suspend fun loadOwnersToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long,
    ): Result<List<OwnerEntity>> = withContext(dispatcher) {
        try {
            // Uuids are passed as raw byte arrays, matching how ids are stored; an empty ignore
            // list excludes nothing, and limit caps the row count.
            val owners = dbEntities.loadOwnersToBeUploaded(ignoredIds.map { it.toByteArray() }, limit).executeAsList()
            Result.success(owners)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
    
    /**
     * Delegates to upsertOwner, which takes the dispatcher itself instead of wrapping it here.
     */
    override suspend fun saveOwner(entity: OwnerEntity): Result<Unit> = dbEntities.upsertOwner(entity, dispatcher)

    override suspend fun updateOwnerSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> = withContext(dispatcher) {
        try {
            // Clearing syncError here marks the owner as synced, so it drops out of the failed-id
            // list.
            dbEntities.updateOwnerSyncInfo(
                serverLastSyncTime = serverLastSyncTime,
                syncError = null,
                entityId = entityId.toByteArray()
            )
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    override suspend fun updateOwnerSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> = withContext(dispatcher) {
        try {
            // The error path stores lastModified in the server sync time column together with the
            // error message.
            dbEntities.updateOwnerSyncInfo(
                serverLastSyncTime = lastModified,
                syncError = error,
                entityId = entityId.toByteArray()
            )
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    override suspend fun loadFailedOwnerIds(): Result<List<Uuid>> = withContext(dispatcher) {
        try {
            // Each stored byte array must be a valid Uuid encoding, otherwise the conversion
            // throws and the call fails.
            val ids = dbEntities.loadFailedOwnerIds().executeAsList().map { bytes -> Uuid.fromByteArray(bytes) }
            Result.success(ids)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }
    
    override suspend fun loadOwner(entityId: Uuid): Result<OwnerEntity?> = withContext(dispatcher) {
        try {
            val owner = dbEntities.loadOwnerById(entityId.toByteArray()).executeAsOneOrNull()
            Result.success(owner)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

}
