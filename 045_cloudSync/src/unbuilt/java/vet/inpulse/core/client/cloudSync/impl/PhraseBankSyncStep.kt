/*
 * Runs the phrase bank sync step through the helper's executeStep, tagged PHRASE_BANK, with a
 * custom action that calls the manager's phraseBankSyncStep for the stored user id.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal class PhraseBankSyncStep (
    private val helper: SyncManagerImpl.SyncHelper,
    private val producer: ProducerScope<SyncProgress>,
    private val impl: SyncManagerImpl,
    private val userId: String
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): SyncStep =
        helper.executeStep(producer, SyncStepType.PHRASE_BANK) {
            // Passed as a lambda, so executeStep decides when this per-user sync runs.
            impl.phraseBankSyncStep(userId)
        }
}
