package vet.inpulse.core.client.database.synchronization

import kotlin.Result
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.utils.upsertEcgReport
import vet.inpulse.core.models.cloud.ServerSyncInfo

/*
 * ECG report load, save, update and sync-state methods of the connector,
 * each running on the connector's dispatcher.
 */
class SyncDBConnectorImpl(private val dbEntities: SynchronizableQueries) : SyncDBConnector {

    /**
     * Returns a Result rather than throwing, and its value is null when no stored report carries
     * server sync info; the query runs on the connector's dispatcher, not the caller's.
     */
    override suspend fun loadEcgReportMaxServerSyncInfo(): Result<ServerSyncInfo?> {
        return withContext(dispatcher) {
            return@withContext maxServerSyncInfoQuery(dbEntities)
        }
    }

    /**
     * Reports whose ids are in ignoredIds are left out, and at most limit rows come back.
     */
    override suspend fun loadEcgReportsToBeUploaded(ignoredIds: List<Uuid>, limit: Long): Result<List<EcgReportEntity>> {
        return withContext(dispatcher) {
            return@withContext uploadableEcgReportsQuery(dbEntities, ignoredIds, limit)
        }
    }

    override suspend fun saveEcgReport(entity: EcgReportEntity): Result<Unit> {
        // Uses no withContext here because the dispatcher is handed to upsertEcgReport, which
        // switches to it itself.
        return dbEntities.upsertEcgReport(entity, dispatcher)
    }

    override suspend fun updateEcgReportSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> {
        return withContext(dispatcher) {
            // The time comes before the id here, the reverse of this method's own parameters.
            return@withContext ecgReportSyncTimeUpdate(dbEntities, serverLastSyncTime, entityId)
        }
    }

    override suspend fun updateEcgReportSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit> {
        return withContext(dispatcher) {
            return@withContext ecgReportSyncErrorUpdate(dbEntities, error, lastModified, entityId)
        }
    }

    override suspend fun loadFailedEcgReportIds(): Result<List<Uuid>> {
        return withContext(dispatcher) {
            return@withContext failedEcgReportIdsQuery(dbEntities)
        }
    }

    /**
     * Yields a null value, not a failure, when no report has this id.
     */
    override suspend fun loadEcgReport(entityId: Uuid): Result<EcgReportEntity?> {
        return withContext(dispatcher) {
            return@withContext ecgReportQuery(dbEntities, entityId)
        }
    }
}
