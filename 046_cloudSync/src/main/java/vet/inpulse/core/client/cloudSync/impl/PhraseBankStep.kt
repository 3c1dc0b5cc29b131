/*
 * Runs one user's phrase-bank sync as the PHRASE_BANK step, passing the progress producer to
 * executeStep.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal suspend fun SyncManagerImpl.SyncHelper.phraseBankStep(
        scope: ProducerScope<SyncProgress>,
        impl: SyncManagerImpl,
        userId: String): SyncStep =
        executeStep(scope, SyncStepType.PHRASE_BANK) {
                // The receiver here is SyncHelper, so the manager is reached through impl.
                impl.syncPhraseBank(userId)
        }
