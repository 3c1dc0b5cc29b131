package vet.inpulse.core.client.database.synchronization

import androidx.room.RoomDatabase
import co.touchlab.kermit.Logger
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.models.cloud.ServerSyncInfo

/**
 * Suspending drug infusion database operations; each one runs its work on [dispatcher]
 * and reports failures through [Result].
 */
class SyncDBConnectorImpl(
    db: RoomDatabase?,
    val dispatcher: CoroutineDispatcher = INPulseDispatchers.IO,
) : SyncDBConnector {

    // ========================================================================
    // Entity Upsert Operations
    // ========================================================================

    override suspend fun saveDrugInfusion(entity: DrugInfusionEntity): Result<Unit> =
        withContext(dispatcher) {
            // Rethrowing after logging keeps the Result a failure that carries the original
            // exception; the log is only a side effect. If the coroutine was cancelled,
            // ensureActive throws first, so cancellation is not logged as an error.
            runCatching {
                with(localSyncEntityDao) {
                    // Picks update when the id already exists and insert otherwise. The check and
                    // the write are two separate DAO calls.
                    if (existsByServerId(entity.id)) updateEntity(entity)
                    else insertEntity(entity)
                }
            }
                .recoverCatching { ex ->
                    ensureActive()
                    Logger.e(ex) { "Error saving drug infusion ${entity.id}" }
                    throw ex
                }
        }

    // ========================================================================
    // Server Sync Operations
    // ========================================================================

    override suspend fun loadDrugInfusionMaxServerSyncInfo(): Result<ServerSyncInfo> =
        withContext(dispatcher) {
            runCatching { localSyncEntityDao.getDrugInfusionMaxServerSyncInfo() }
                .recoverCatching { ex ->
                    ensureActive()
                    Logger.e(ex) { "SyncDBConnector: Error loading max server sync info for drug infusions" }
                    throw ex
                }
        }

    override suspend fun loadDrugInfusionsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<DrugInfusionEntity>> =
        withContext(dispatcher) {
            runCatching {
                // onEach logs each entity and returns the same list unchanged.
                localSyncEntityDao.getDrugInfusionsToBeUploaded(ignoredIds, limit).onEach {
                    Logger.i { "SyncDBConnector: Loaded drug infusion to be uploaded: ${it.id}" }
                }
            }.recoverCatching { ex ->
                ensureActive()
                Logger.e(ex) { "SyncDBConnector: Error loading drug infusions to-be-uploaded." }
                throw ex
            }
        }

    override suspend fun updateDrugInfusionSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                with(localSyncEntityDao) {
                    // The clock is read once per call, so the two stored timestamps can differ by
                    // a few milliseconds.
                    updateDrugInfusionSyncTime(entityId, serverLastSyncTime, Clock.System.now().toEpochMilliseconds())
                    // Passing null as the error clears any earlier sync failure once the upload
                    // succeeds.
                    updateErrorAndLastModified(entityId, null, Clock.System.now().toEpochMilliseconds())
                }
                Logger.v { "SyncDBConnector: Updated drug infusion $entityId sync time server=$serverLastSyncTime" }
            }.recoverCatching { ex ->
                ensureActive()
                Logger.e(ex) { "SyncDBConnector: Error updating drug infusion sync time" }
                throw ex
            }
        }

    /**
     * Unlike a successful sync, the last-modified value here comes from the caller, not the clock.
     */
    override suspend fun updateDrugInfusionSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                with(localSyncEntityDao) {
                    // On failure the server sync time is reset to 0 rather than kept.
                    updateDrugInfusionSyncTime(entityId, 0, Clock.System.now().toEpochMilliseconds())
                    updateErrorAndLastModified(entityId, error, lastModified)
                }
                Logger.v { "SyncDBConnector: Updated drug infusion $entityId sync error" }
            }.recoverCatching { ex ->
                ensureActive()
                Logger.e(ex) { "SyncDBConnector: Error updating drug infusion sync error" }
                throw ex
            }
        }

    override suspend fun loadFailedDrugInfusionIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            // Only the ids are returned; the rest of each failed entity is dropped.
            runCatching { localSyncEntityDao.getDrugInfusionsWithErrors().map { it.id } }
                .recoverCatching { ex ->
                    ensureActive()
                    Logger.e(ex) { "SyncDBConnector: Error loading failed drug infusion IDs" }
                    throw ex
                }
        }

    override suspend fun loadDrugInfusion(entityId: Uuid): Result<DrugInfusionEntity> =
        withContext(dispatcher) {
            // Any exception from the DAO, including a lookup that finds nothing, becomes a failed
            // Result after logging.
            runCatching { localSyncEntityDao.getDrugInfusion(entityId) }
                .recoverCatching { ex ->
                    ensureActive()
                    Logger.e(ex) { "SyncDBConnector: Error loading drug infusion $entityId" }
                    throw ex
                }
        }
}
