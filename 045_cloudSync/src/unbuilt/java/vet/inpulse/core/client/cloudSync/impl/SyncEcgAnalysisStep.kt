package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

// Runs the ECG analysis sync against the given connector
internal suspend fun SyncManagerImpl.syncEcgAnalysisStep(
    scope: CoroutineScope,
    connector: SyncDBConnector,
): SyncStep = syncEcgAnalysis(scope, connector)
