/*
 * Offers static-data sync at two levels. staticDataStep returns the manager's own SyncStep, and
 * runStaticDataStep runs it inside executeStep as the STATIC_DATA step.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.cloudSync.SyncStep
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStepType

suspend fun SyncManagerImpl.staticDataStep(): SyncStep =
        syncStaticData()

internal suspend fun SyncManagerImpl.SyncHelper.runStaticDataStep(
    scope: ProducerScope<SyncProgress>
    , manager: SyncManagerImpl
): SyncStep {
    return executeStep(scope, SyncStepType.STATIC_DATA) {
        manager.staticDataStep()
    }
}
