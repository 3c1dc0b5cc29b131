package vet.inpulse.app.testing

import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.shared.sync.SyncStarter
import vet.inpulse.core.client.cloudSync.SyncProgress

/**
 * Starts the clinic's sync through the program's SyncStarter, as the drawer's sync button (and the
 * access selection) does, and returns how the new run ended (Completed or Failed).
 */
suspend fun AppTestEnvironment.syncToEnd(org: Uuid): SyncProgress {
    val starter = koin.get<SyncStarter>()
    // Each run publishes a new progress flow for the clinic; the one of an earlier run is ignored.
    val previous = starter.syncProgress.value[org]
    starter.startSync()
    // One limit covers both waiting for the new run and waiting for it to end.
    return withTimeout(60.seconds) {
        starter.syncProgress.first { it[org] != null && it[org] !== previous }.getValue(org)
            .first { it is SyncProgress.Completed || it is SyncProgress.Failed }
    }
}
