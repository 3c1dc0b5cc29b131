/*
 * Runs the owner sync step by delegating to the helper's shared sync routine with the OWNER step
 * type.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.syncOwner(
    scope: ProducerScope<SyncProgress>
): SyncStep = sync(scope, SyncStepType.OWNER)
