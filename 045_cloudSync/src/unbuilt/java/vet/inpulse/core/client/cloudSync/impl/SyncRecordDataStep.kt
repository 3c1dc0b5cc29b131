package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

// Runs the record data sync against the given connector
internal suspend fun SyncManagerImpl.syncRecordDataStep(
    scope: CoroutineScope,
    connector: SyncDBConnector,
): SyncStep = syncRecordData(scope, connector)
