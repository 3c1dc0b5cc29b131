/*
 * Runs the ECG analysis sync for callers that hold the manager only as an argument.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun syncEcgAnalysisStep(
    manager: SyncManagerImpl
    , scope: CoroutineScope
    , connector: SyncDBConnector
): SyncStep {
    // with(manager) makes the manager the receiver needed to call syncEcgAnalysis on scope.
    return with(manager) { scope.syncEcgAnalysis(connector) }
}
