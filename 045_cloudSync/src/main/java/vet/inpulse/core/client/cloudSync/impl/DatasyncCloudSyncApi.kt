/*
 * Adapts the generic EntitiesSynchronizerApi to the per-type CloudSyncApi by fixing one
 * SynchronizableType and organisation id per instance. Both methods forward their arguments in
 * order, add type and orgId, and return the synchronizer's ApiResult2 unchanged.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.datasync.EntitiesSynchronizerApi
import vet.inpulse.core.client.apis.datasync.impl.retrieveEntity
import vet.inpulse.core.client.apis.datasync.impl.syncEntities
import vet.inpulse.core.client.cloudSync.impl.perEntity.CloudSyncApi
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.model.SynchronizableType

/**
 * Nothing here ties T to type, so the caller must pair the DTO class with the matching
 * SynchronizableType when creating an instance.
 */
class DatasyncCloudSyncApi<T : SynchronizableDTO>(
    val synchronizer: EntitiesSynchronizerApi,
    val type: SynchronizableType,
    val orgId: String,
) : CloudSyncApi<T> {

    override suspend fun retrieveEntity(entityId: String): ApiResult2<T, ApiException> {
        return synchronizer.retrieveEntity(type, orgId, entityId)
    }

    /**
     * clientLastServerSync may be null. The download cap and the list of excluded ids are passed
     * through without checks.
     */
    override suspend fun syncEntities(
        clientList: List<T>,
        clientLastServerSync: ServerSyncInfo?,
        maxEntities: Int,
        idsToNotDownload: List<String>,
    ): ApiResult2<ApiSyncResult<T>, ApiException> {
        return synchronizer.syncEntities(
            type,
            orgId,
            clientList,
            clientLastServerSync,
            maxEntities,
            idsToNotDownload,
        )
    }
}
