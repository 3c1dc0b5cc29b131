/*
 * Relays every SyncProgress value from a state flow to a collector; because a StateFlow never
 * completes, transform suspends until it is cancelled.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import vet.inpulse.core.client.cloudSync.SyncProgress

internal class LatestSyncProgressTransform {
    suspend fun transform(collector: FlowCollector<SyncProgress>, state: StateFlow<SyncProgress>) {
        collector.emitAll(state)
    }
}
