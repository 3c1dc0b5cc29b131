/*
 * Synchronizes one organization's database for a user, streaming progress as a Flow.
 */
package vet.inpulse.core.client.cloudSync

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow

interface SyncManager {
	/**
	 * Record data is uploaded unless the caller passes false.
	 */
	fun synchronizeDatabase(orgId: Uuid, userId: String, uploadRecordData: Boolean = true): Flow<SyncProgress>
}
