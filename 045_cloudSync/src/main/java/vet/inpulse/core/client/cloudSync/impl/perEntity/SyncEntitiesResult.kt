/*
 * Result of one sync run: either counts of uploaded and downloaded ids plus per-entity failures,
 * or a failure with its cause and an optional exception.
 */
package vet.inpulse.core.client.cloudSync.impl.perEntity

import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause

sealed interface SyncEntitiesResult {

    data class Success(
        val numSent: Int,
        val numDownloaded: Int,
        val failedElements: Set<FailedSyncElement>
    ) : SyncEntitiesResult

    data class Failed(val cause: SyncErrorCause, val error: Throwable?) : SyncEntitiesResult

}
