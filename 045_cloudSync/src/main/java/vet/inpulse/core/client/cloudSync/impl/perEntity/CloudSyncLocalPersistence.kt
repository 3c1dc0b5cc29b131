package vet.inpulse.core.client.cloudSync.impl.perEntity

import vet.inpulse.core.models.cloud.ServerSyncInfo
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO

/**
 * Interface to persist locally. It encapsulates all calls to local persistence so it allows for
 * an easy definition of a test double.
 */
interface CloudSyncLocalPersistence<T : SynchronizableDTO> {

    /**
     * Saves an element locally. It returns an exception if the element cannot be saved.
     */
    suspend fun saveElement(dto: T): Result<String>

    /**
     * Saves an empty element with the id of the provided one, marked with the given error.
     */
    suspend fun saveEmptyElement(dto: T, error: String): Result<Unit>

    /**
     * Loads the list of entity ids whose download failed.
     */
    suspend fun loadDownloadFailedEntityIds(): Result<List<String>>

    /**
     * Updates the local entity with a sync error.
     */
    suspend fun updateSyncError(id: String, error: String, lastModified: Long): Result<Unit>

    /**
     * Updates the local entity with a sync time.
     */
    suspend fun updateSyncTime(id: String, syncTime: Long): Result<Unit>

    /**
     * Returns the last known server sync info, or null when none is known.
     */
    suspend fun loadServerLastSyncInfo(): Result<ServerSyncInfo?>

    /**
     * Loads the elements to be uploaded, skipping the ignored ids, up to the given limit.
     */
    suspend fun loadElementsToBeUploaded(ignoredIds: Collection<String>, limit: Int): Result<List<T>>

    /**
     * Checks if an entity exists in local persistence storage.
     */
    suspend fun exists(id: String): Result<Boolean>


}
