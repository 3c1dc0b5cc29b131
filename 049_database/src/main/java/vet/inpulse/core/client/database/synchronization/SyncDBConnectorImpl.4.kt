package vet.inpulse.core.client.database.synchronization

import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.client.database.utils.upsertVeterinarian
import vet.inpulse.core.models.cloud.ServerSyncInfo

/**
 * Adapter from the sync engine to the local veterinarian tables. Each operation runs on the
 * dispatcher and returns database failures as a Result instead of throwing them.
 */
internal class SyncDBConnectorImpl(
    private val dbEntities: SynchronizableQueries
) : SyncDBConnector {

    // Veterinarian methods
    override suspend fun loadVeterinarianMaxServerSyncInfo(): Result<ServerSyncInfo?> =
        withContext(dispatcher) {
            // A null value means no veterinarian row has a server sync time yet.
            runCatching { loadMaxServerSyncInfoInternal() }
        }

    /**
     * Rows whose ids are in ignoredIds are left out, and at most limit rows are returned.
     */
    override suspend fun loadVeterinariansToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<VeterinarianEntity>> =
        withContext(dispatcher) {
            runCatching { loadVeterinariansToBeUploadedInternal(ignoredIds, limit) }
        }

    /**
     * No withContext or runCatching here, because upsertVeterinarian receives the dispatcher and
     * returns a Result itself.
     */
    override suspend fun saveVeterinarian(entity: VeterinarianEntity): Result<Unit> =
        dbEntities.upsertVeterinarian(entity, dispatcher)

    override suspend fun updateVeterinarianSyncTime(
        entityId: Uuid,
        serverLastSyncTime: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            // The internal helper takes the sync time before the id, the reverse of this method's
            // parameters.
            runCatching { updateVeterinarianSyncTimeInternal(serverLastSyncTime, entityId) }
        }

    override suspend fun updateVeterinarianSyncError(
        entityId: Uuid,
        error: String,
        lastModified: Long
    ): Result<Unit> =
        withContext(dispatcher) {
            runCatching { updateVeterinarianSyncErrorInternal(error, lastModified, entityId) }
        }

    override suspend fun loadFailedVeterinarianIds(): Result<List<Uuid>> =
        withContext(dispatcher) {
            runCatching { loadFailedVeterinarianIdsInternal() }
        }

    override suspend fun loadVeterinarian(entityId: Uuid): Result<VeterinarianEntity?> =
        withContext(dispatcher) {
            runCatching { loadVeterinarianInternal(entityId) }
        }

}
