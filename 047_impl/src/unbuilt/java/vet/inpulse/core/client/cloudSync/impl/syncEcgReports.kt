/*
 * Syncs ECG reports as two ordered steps sharing one progress scope: report analysis, then the
 * generic ECG_REPORT sync.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun SyncManagerImpl.SyncHelper.syncEcgReports(
    scope: ProducerScope<SyncProgress>,
    manager: SyncManagerImpl,
    asyncScope: CoroutineScope,
    repo: SyncDBConnector,
): SyncStep {
    // The analysis step's return value is dropped; only the ECG_REPORT sync result reaches the
    // caller.
    executeStep(scope, SyncStepType.ECG_REPORT_ANALYSIS, ecgReportAnalysisStep(manager, asyncScope, repo))
    return sync(scope, SyncStepType.ECG_REPORT)
}
