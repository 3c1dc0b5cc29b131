/*
 * Builds the VETERINARIAN step by calling the shared sync routine with the progress producer and
 * SyncStepType.VETERINARIAN, then returning its SyncStep.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.veterinarianStep(
        scope: ProducerScope<SyncProgress>): SyncStep =
        sync(scope, SyncStepType.VETERINARIAN)
