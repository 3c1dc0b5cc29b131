/*
 * Runs the monitor event sync step by passing the helper and progress producer to the helper's
 * generic sync routine, tagged MONITOR_EVENT.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal class MonitorEventSyncStep(
    private val helper: SyncManagerImpl.SyncHelper,
    private val producer: ProducerScope<SyncProgress>
) {
    /**
     * The SyncStep result comes straight from helper.sync; this class adds no logic of its own.
     */
    suspend operator fun invoke(coroutineScope: CoroutineScope): SyncStep =
        helper.sync(producer, SyncStepType.MONITOR_EVENT)

}
