/*
 * Runs the ECG report analysis upload as one progress step, then the ECG report entity sync as a
 * second step, both through the run's shared helper.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

/**
 * Returns only the report sync's step; the analysis step's result reaches the collector through
 * progress alone.
 */
internal suspend fun SyncManagerImpl.syncEcgReportStep(
    helper: SyncManagerImpl.SyncHelper,
    channelScope: ProducerScope<SyncProgress>,
    scope: CoroutineScope,
    connector: SyncDBConnector,
): SyncStep =
    // Sync the ECG report analyses first
    helper.executeStep(channelScope, SyncStepType.ECG_REPORT_ANALYSIS) {
        syncEcgAnalysisStep(scope, connector)
    }.let {
        // Then sync the ECG reports
        helper.sync(channelScope, SyncStepType.ECG_REPORT)
    }
