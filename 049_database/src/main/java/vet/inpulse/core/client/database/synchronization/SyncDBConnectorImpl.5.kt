package vet.inpulse.core.client.database.synchronization

import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.model.RecordType

// Suspending overrides that read and write synchronization state for records, each running its
// work on the dispatcher of the class.
class SyncDBConnectorImpl : SyncDBConnector {

    override suspend fun updateRecordSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> {
        // The update runs inside withContext, so the caller suspends until
        // updateRecordSyncTimeBlock returns on the class dispatcher, and its Result comes back
        // unchanged.
        return withContext(getDispatcher()) {
            updateRecordSyncTimeBlock(entityId, serverLastSyncTime)
        }
    }

    override suspend fun updateRecordSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> {
        // The error text and lastModified are handed to updateRecordSyncErrorBlock as given;
        // nothing here checks or trims them.
        return withContext(getDispatcher()) {
            updateRecordSyncErrorBlock(entityId, error, lastModified)
        }
    }

    /**
     * Failures come back inside the Result rather than being thrown here, so callers must check it
     * before using the ServerSyncInfo.
     */
    override suspend fun loadRecordMaxServerSyncInfo(type: RecordType): Result<ServerSyncInfo> {
        return withContext(getDispatcher()) {
            loadRecordMaxServerSyncInfoBlock(type)
        }
    }

    override suspend fun loadFailedRecordIds(type: RecordType): Result<List<Uuid>> {
        return withContext(getDispatcher()) {
            loadFailedRecordIdsBlock(type)
        }
    }

    override suspend fun loadRecord(entityId: Uuid): Result<RecordEntity> {
        return withContext(getDispatcher()) {
            loadRecordBlock(entityId)
        }
    }

    override suspend fun saveBaseRecord(entity: RecordEntity): Result<Unit> {
        return withContext(getDispatcher()) {
            saveBaseRecordBlock(entity)
        }
    }

    /**
     * Takes no record type, unlike the per-type loaders above.
     */
    override suspend fun listRecordsWithDataThatShouldBeUploaded(): Result<List<RecordToUpload>> {
        return withContext(getDispatcher()) {
            listRecordsWithDataThatShouldBeUploadedBlock()
        }
    }
}
