/*
 * Runs the NIBP result sync step by delegating to the helper's shared sync routine with the
 * NIBP_RESULT step type.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.syncNibpResult(
    scope: ProducerScope<SyncProgress>
): SyncStep = sync(scope, SyncStepType.NIBP_RESULT)
