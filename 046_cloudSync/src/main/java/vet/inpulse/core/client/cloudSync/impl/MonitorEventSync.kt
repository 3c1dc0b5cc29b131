/*
 * Runs the monitor event sync step by handing the progress producer and the MONITOR_EVENT type to
 * the helper's generic sync.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.runMonitorEventSync(
    scope: ProducerScope<SyncProgress>
): SyncStep {
    return sync(scope, SyncStepType.MONITOR_EVENT)
}
