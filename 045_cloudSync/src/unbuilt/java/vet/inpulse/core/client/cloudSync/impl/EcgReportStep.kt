/*
 * Runs the ECG report request sync step through executeStep under SyncStepType.ECG_REPORT_REQUEST,
 * the block delegating to syncEcgRemoteRequests with the given async scope and repository.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun SyncManagerImpl.SyncHelper.syncEcgReportStep(
    scope: ProducerScope<SyncProgress>,
    asyncScope: CoroutineScope,
    syncImpl: SyncManagerImpl,
    repo: SyncDBConnector,
): SyncStep = executeStep(scope, SyncStepType.ECG_REPORT_REQUEST) {
    syncImpl.syncEcgRemoteRequests(asyncScope, repo)
}
