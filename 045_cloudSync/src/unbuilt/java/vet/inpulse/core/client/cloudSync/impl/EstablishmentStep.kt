/*
 * Performs the establishment step by calling the producer scope's sync with
 * SyncStepType.ESTABLISHMENT and returning its SyncStep.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.establishSync(scope: ProducerScope<SyncProgress>): SyncStep =
    scope.sync(SyncStepType.ESTABLISHMENT)
