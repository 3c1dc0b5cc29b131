/*
 * Runs the monitor event sync step by delegating to the helper's shared sync routine with the
 * MONITOR_EVENT step type.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.syncMonitorEvent(
    scope: ProducerScope<SyncProgress>
): SyncStep = sync(scope, SyncStepType.MONITOR_EVENT)
