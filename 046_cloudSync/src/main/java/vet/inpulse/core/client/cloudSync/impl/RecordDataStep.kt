/*
 * Exposes the manager's record data sync, which runs on a scope receiver, as a suspend function
 * taking the scope and connector as arguments.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun SyncManagerImpl.syncRecordDataStep(
    scope: CoroutineScope
    , connector: SyncDBConnector
): SyncStep {
    return scope.syncRecordData(connector)
}
