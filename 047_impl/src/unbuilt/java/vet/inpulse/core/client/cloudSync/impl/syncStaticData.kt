/*
 * Runs the static data step through executeStep with a step built by staticDataStep from the
 * manager, not the generic sync routine.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.syncStaticData(
    scope: ProducerScope<SyncProgress>,
    manager: SyncManagerImpl,
): SyncStep = executeStep(scope, SyncStepType.STATIC_DATA, staticDataStep(manager))
