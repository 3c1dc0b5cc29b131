/*
 * Runs the NIBP result sync step by handing the progress producer and the NIBP_RESULT type to the
 * helper's generic sync.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.runNibpResultSync(
    scope: ProducerScope<SyncProgress>
): SyncStep {
    return sync(scope, SyncStepType.NIBP_RESULT)
}
