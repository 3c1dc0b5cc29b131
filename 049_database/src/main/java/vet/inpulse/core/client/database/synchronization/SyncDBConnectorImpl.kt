package vet.inpulse.core.client.database.synchronization

import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.recordData.DrugInfusionsQueries
import vet.inpulse.core.client.database.recordData.MonitorEventQueries
import vet.inpulse.core.client.database.recordData.NibpResultQueries
import vet.inpulse.core.client.database.utils.ClientDatabase
import vet.inpulse.core.client.database.utils.upsertEstablishment
import vet.inpulse.core.models.cloud.ServerSyncInfo

/**
 * Local synchronization store for establishments; every operation returns a Result rather than
 * throwing, so database failures reach the sync loop as values.
 */
class SyncDBConnectorImpl(
    db: DatabaseInpulse,
    override val orgId: Uuid,
) : SyncDBConnector {
    val db = db
    private val dbEntities: SynchronizableQueries = db.synchronizableQueries
    private val dbNibpResults: NibpResultQueries = db.nibpResultQueries
    private val dbDrugInfusions: DrugInfusionsQueries = db.drugInfusionsQueries
    private val dbMonitorEvents: MonitorEventQueries = db.monitorEventQueries

    // All database work runs on the shared client database dispatcher.
    private val dispatcher: CoroutineDispatcher get() = ClientDatabase.dispatcher

    override suspend fun updateEstablishmentSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long,
    ): Result<Unit> = withContext(dispatcher) {
        // runCatching sits inside withContext, so any exception thrown on the database dispatcher
        // is captured and handed back as a failed Result.
        runCatching {
            dbEntities.updateEstablishmentSyncError(error, lastModified, entityId)
        }
    }

    override suspend fun updateEstablishmentSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.updateEstablishmentSyncTime(serverLastSyncTime, entityId)
            }
        }

    /**
     * The upsert helper receives the dispatcher itself rather than being wrapped here, so it must
     * do its own dispatching and error wrapping.
     */
    override suspend fun saveEstablishment(entity: EstablishmentEntity): Result<Unit> =
        dbEntities.upsertEstablishment(entity, dispatcher)

    override suspend fun loadEstablishmentsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<EstablishmentEntity>> = withContext(dispatcher) {
        runCatching {
            // ignoredIds lets the caller exclude establishments already in flight or failed this
            // pass; limit caps the batch size.
            dbEntities.selectEstablishmentsToBeUploaded(ignoredIds, limit).executeAsList()
        }
    }

    override suspend fun loadEstablishmentMaxServerSyncInfo(): Result<ServerSyncInfo> =
        withContext(dispatcher) {
            runCatching {
                // executeAsOne fails if the query yields no row, and that failure comes back
                // inside the Result.
                dbEntities.selectEstablishmentMaxServerSyncInfo().executeAsOne()
            }
        }

    override suspend fun loadFailedEstablishmentIds(): Result<List<Uuid>> = withContext(dispatcher) {
        runCatching {
            dbEntities.selectFailedEstablishmentIds().executeAsList()
        }
    }

    override suspend fun loadEstablishment(entityId: Uuid): Result<EstablishmentEntity> = withContext(dispatcher) {
        runCatching {
            // An unknown entityId gives no row, so executeAsOne fails and the Result is a failure,
            // not null.
            dbEntities.selectEstablishment(entityId).executeAsOne()
        }
    }
}
