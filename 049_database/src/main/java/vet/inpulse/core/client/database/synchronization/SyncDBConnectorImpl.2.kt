package vet.inpulse.core.client.database.synchronization

import kotlin.Result
import kotlin.uuid.Uuid
import kotlinx.coroutines.withContext
import vet.inpulse.core.client.database.PatientEntity
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.utils.upsertPatient
import vet.inpulse.core.models.cloud.ServerSyncInfo

// Each query runs on the connector's dispatcher; failures come back as a failed Result.
class SyncDBConnectorImpl(
    private val dbEntities: SynchronizableQueries,
) : SyncDBConnector {
    override suspend fun loadPatientMaxServerSyncInfo(): Result<ServerSyncInfo> =
        withContext(dispatcher) {
            runCatching {
                // executeAsOne throws unless the query yields exactly one row, so an empty or
                // duplicated result comes back as a failed Result rather than a default.
                dbEntities.selectPatientMaxServerSyncInfo(::ServerSyncInfo).executeAsOne()
            }
        }

    override suspend fun updatePatientSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long,
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.updatePatientSyncTime(
                    serverLastSyncTime = serverLastSyncTime,
                    id = entityId,
                )
                // Makes the block's value Unit whatever the update call returns, matching
                // Result<Unit>.
                Unit
            }
        }

    override suspend fun updatePatientSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long,
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.updatePatientSyncError(
                    error = error,
                    lastModified = lastModified,
                    id = entityId,
                )
                Unit
            }
        }

    /**
     * Not wrapped here because upsertPatient receives the dispatcher and returns its own Result.
     */
    override suspend fun savePatient(entity: PatientEntity): Result<Unit> =
        dbEntities.upsertPatient(entity = entity, dispatcher = dispatcher)

    /**
     * Rows whose ids are in ignoredIds are left out, and at most limit rows are returned.
     */
    override suspend fun loadPatientsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long,
    ): Result<List<PatientEntity>> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.selectPatientsToBeUploaded(
                    ignoredIds = ignoredIds,
                    limit = limit,
                ).executeAsList()
            }
        }

    override suspend fun loadFailedPatientIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            runCatching {
                dbEntities.selectFailedPatientIds().executeAsList()
            }
        }

    override suspend fun loadPatient(entityId: Uuid): Result<PatientEntity?> =
        withContext(dispatcher) {
            runCatching {
                // No matching row yields a successful null. More than one row throws and becomes a
                // failed Result.
                dbEntities.selectPatient(id = entityId).executeAsOneOrNull()
            }
        }
}
