package vet.inpulse.core.client.cloudSync.impl.perEntity

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO

/**
 * Interface to communicate with the cloud. It encapsulates all calls to the cloud api, so the sync
 * logic stays independent of where it runs and a test double can be provided easily.
 */
interface CloudSyncApi<T : SynchronizableDTO> {

    /** Retrieves an Entity by its Id */
    suspend fun retrieveEntity(entityId: String): ApiResult2<T, ApiException>

    /**
     * Syncs a list of entities with the cloud.
     *
     * @param clientList A list of locally persisted data to be sent.
     * @param clientLastServerSync Holds the client's view of the server's sync time, as it was for the last sync.
     * Null when no previous sync is known.
     * @param maxEntities Maximum number of entities to be downloaded from the backend.
     * @param idsToNotDownload Ids of entities that must not be downloaded from the server (can be empty)
     */
    suspend fun syncEntities(
        clientList: List<T>, clientLastServerSync: ServerSyncInfo?,
        maxEntities: Int, idsToNotDownload: List<String>
    ): ApiResult2<ApiSyncResult<T>, ApiException>

}
