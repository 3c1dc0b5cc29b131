package vet.inpulse.core.client.database.synchronization

import kotlin.Result
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.AnestheticRecordEntity
import vet.inpulse.core.client.database.AnestheticRecordEntityView
import vet.inpulse.core.client.database.EcgRecordEntity
import vet.inpulse.core.client.database.EcgRecordEntityView
import vet.inpulse.core.client.database.NibpRecordEntity
import vet.inpulse.core.client.database.NibpRecordEntityView
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.utils.upsertAnestheticRecord

/**
 * Every operation runs on dispatcher and reports errors as a Result instead of throwing.
 */
class SyncDBConnectorImpl(
    private val dbEntities: SynchronizableQueries,
) : SyncDBConnector {

//region record updates
    override suspend fun updateRecord(
        entityId: Uuid,
        dataUrl: String,
        dataHash: String,
        uploadTimestamp: Long
    ): Result<Unit> = withContext(dispatcher) {
        // runCatching turns any exception from the update into a failed Result, so callers get a
        // failure value instead of a throw; this also catches CancellationException.
        runCatching {
            // The block takes entityId last, unlike this method's own argument order.
            updateRecordBlock(dataUrl, dataHash, uploadTimestamp, entityId)
        }
    }

    /**
     * Loads at most limit records that still need uploading, skipping those in ignoredIds.
     */
    override suspend fun loadAnestheticRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<AnestheticRecordEntityView>> =
        withContext(dispatcher) {
            runCatching {
                loadAnestheticBlock(ignoredIds, limit)
            }
        }

    /**
     * Unlike the other save methods, this delegates the dispatcher switch and error wrapping to
     * upsertAnestheticRecord.
     */
    override suspend fun saveAnestheticRecord(base: RecordEntity, specific: AnestheticRecordEntity): Result<Unit> =
        upsertAnestheticRecord(dbEntities, base, specific, dispatcher)

    override suspend fun loadNibpRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<NibpRecordEntityView>> =
        withContext(dispatcher) {
            runCatching {
                loadNibpBlock(ignoredIds, limit)
            }
        }

    override suspend fun saveNibpRecord(base: RecordEntity, specific: NibpRecordEntity): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                saveNibpBlock(base, specific)
            }
        }

    override suspend fun loadEcgRecordsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<EcgRecordEntityView>> =
        withContext(dispatcher) {
            runCatching {
                loadEcgBlock(ignoredIds, limit)
            }
        }

    override suspend fun saveEcgRecord(base: RecordEntity, specific: EcgRecordEntity): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                saveEcgBlock(base, specific)
            }
        }

//endregion
}
