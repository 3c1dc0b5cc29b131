/*
 * Contract for synchronizing the database and exposing last sync instants per id.
 */
package vet.inpulse.core.client.cloudSync

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface SyncManager {

    val lastSync: StateFlow<Map<Uuid, Instant>>

    /**
     * Record data is uploaded unless the caller disables it.
     */
    fun synchronizeDatabase(orgId: Uuid,userId: String,uploadRecordData:Boolean = true): Flow<SyncProgress>

}
