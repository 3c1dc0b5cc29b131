/*
 * Builds the ESTABLISHMENT step by giving the shared sync routine the progress producer and
 * SyncStepType.ESTABLISHMENT, then returning its SyncStep.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.syncEstablishmentStep(
        scope: ProducerScope<SyncProgress>): SyncStep =
        sync(scope, SyncStepType.ESTABLISHMENT)
