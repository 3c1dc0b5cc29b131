/*
 * Runs the ECG report analysis step, then the ECG report sync, and returns only the ECG report
 * sync's result.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun SyncManagerImpl.SyncHelper.runEcgReportSteps(
    scope: ProducerScope<SyncProgress>
    , async: CoroutineScope
    , manager: SyncManagerImpl
    , repo : SyncDBConnector
): SyncStep {
    // The analysis step runs first, in the separate async scope. Its own SyncStep is not passed
    // back to the caller.
    executeStep(scope, SyncStepType.ECG_REPORT_ANALYSIS) {
        syncEcgAnalysisStep(manager, async, repo)
    }
    return sync(scope, SyncStepType.ECG_REPORT)
}
