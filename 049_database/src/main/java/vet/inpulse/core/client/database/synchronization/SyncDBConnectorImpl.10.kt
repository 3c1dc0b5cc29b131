package vet.inpulse.core.client.database.synchronization

import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.models.cloud.ServerSyncInfo

/**
 * Suspending database accessors for monitor event synchronization. Each one
 * runs its work on the connector's dispatcher and returns the outcome
 * wrapped in a Result.
 */
class SyncDBConnectorImpl : SyncDBConnector {

    /**
     * A successful Result can still hold null, so callers must handle both a failure and an empty
     * success.
     */
    override suspend fun loadMonitorEventMaxServerSyncInfo(): Result<ServerSyncInfo?> {
        return runCatchingOnDispatcher(dispatcher) {
            loadMonitorEventMaxServerSyncInfoInternal()
        }
    }

    override suspend fun loadMonitorEventsToBeUploaded(
        ignoredIds: List<Uuid>,
        limit: Long
    ): Result<List<MonitorEventEntity>> {
        // The ids and limit are passed through unchanged.
        return runCatchingOnDispatcher(dispatcher) {
            loadMonitorEventsToBeUploadedInternal(ignoredIds, limit)
        }
    }

    override suspend fun saveMonitorEvent(entity: MonitorEventEntity): Result<Unit> {
        return runCatchingOnDispatcher(dispatcher) {
            saveMonitorEventInternal(entity)
        }
    }

    override suspend fun updateMonitorEventSyncTime(entityId: Uuid, serverLastSyncTime: Long): Result<Unit> {
        return runCatchingOnDispatcher(dispatcher) {
            // The internal call takes the sync time before the entity id, the reverse of this
            // method's parameter order. The differing types keep a swap from compiling.
            updateMonitorEventSyncTimeInternal(serverLastSyncTime, entityId)
        }
    }

    override suspend fun updateMonitorEventSyncError(entityId: Uuid, error: String, lastModified: Long): Result<Unit> {
        return runCatchingOnDispatcher(dispatcher) {
            // The internal call takes the error and timestamp first and the id last. All three
            // types differ, so a misordered call fails to compile.
            updateMonitorEventSyncErrorInternal(error, lastModified, entityId)
        }
    }

    override suspend fun loadFailedMonitorEventIds(): Result<List<Uuid>> {
        return runCatchingOnDispatcher(dispatcher) {
            loadFailedMonitorEventIdsInternal()
        }
    }

    override suspend fun loadMonitorEvent(entityId: Uuid): Result<MonitorEventEntity> {
        return runCatchingOnDispatcher(dispatcher) {
            loadMonitorEventInternal(entityId)
        }
    }

}
