package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import org.koin.core.component.KoinComponent
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStepType

class SyncManagerImpl : SyncManager, KoinComponent {

    /**
     * Sync steps are extension functions on ProducerScope so they can emit SyncProgress to the
     * caller's channel.
     */
    private class SyncHelper {

        // Starts the record-type syncs in parallel and waits for all of them.
        suspend fun ProducerScope<in SyncProgress>.syncRecords() {
            // The three async children run in this ProducerScope, so awaitAll rethrows the first
            // failure and structured concurrency cancels the remaining syncs; progress from all
            // three interleaves on one channel.
            listOf(
                async { sync(SyncStepType.ANESTHETIC_RECORD) },
                async { sync(SyncStepType.NIBP_RECORD) },
                async { sync(SyncStepType.ECG_RECORD) },
            ).awaitAll()
        }
    }
}
