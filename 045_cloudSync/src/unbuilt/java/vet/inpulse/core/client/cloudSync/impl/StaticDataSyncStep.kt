/*
 * Runs the static data sync step through the helper's executeStep, tagged STATIC_DATA, whose
 * action calls the manager's syncStaticData rather than the generic helper.sync path.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType

internal class StaticDataSyncStep(
    private val helper: SyncManagerImpl.SyncHelper,
    private val producer: ProducerScope<SyncProgress>,
    private val impl: SyncManagerImpl
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): SyncStep =
        helper.executeStep(producer, SyncStepType.STATIC_DATA) {
            // Unlike the phrase bank step, no user id is passed here.
            impl.syncStaticData()
        }
}
